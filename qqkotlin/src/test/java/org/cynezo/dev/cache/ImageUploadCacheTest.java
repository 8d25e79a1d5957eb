/*
 * Checks that the Kotlin object ImageUploadCache serves an entry stored with a lifetime of 1 and
 * drops it once that lapses; each suspend get or set is driven from Java through runBlocking.
 */
package org.cynezo.dev.cache;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.jupiter.api.Test;

class ImageUploadCacheTest {

  @Test
  void entryIsServedUntilItExpires() throws Exception {
    BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> ImageUploadCache.INSTANCE.set("a", Map.of(), 1, continuation));
    assertNotNull(BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> ImageUploadCache.INSTANCE.get("a", continuation)));
    // 1100 ms is 100 ms past the one-second lifetime the test expects, so the read below falls
    // after expiry.
    Thread.sleep(1100);
    assertNull(BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> ImageUploadCache.INSTANCE.get("a", continuation)));
  }
}
