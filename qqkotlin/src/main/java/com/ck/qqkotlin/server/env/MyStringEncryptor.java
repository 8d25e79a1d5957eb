/*
 * Adapts Jasypt's standard PBE string encryptor, configured with a given password and a fixed
 * algorithm, and delegates both directions to it. main prints sample text encrypted with the
 * ENCRYPTORP password and wrapped as ENC(...), the form the environment post-processor decrypts.
 */
package com.ck.qqkotlin.server.env;

import org.jasypt.encryption.StringEncryptor;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.encryption.pbe.config.SimpleStringPBEConfig;

public class MyStringEncryptor implements StringEncryptor {
  
  private final StandardPBEStringEncryptor encryptor;
  
  public MyStringEncryptor(String password) {
    this.encryptor = new StandardPBEStringEncryptor();
    SimpleStringPBEConfig config = new SimpleStringPBEConfig();
    config.setPassword(password);
    config.setAlgorithm("PBEWithMD5AndDES");
    // Decryption only works with the same password and algorithm that produced the ciphertext.
    encryptor.setConfig(config);
  }
  
  @Override
  public String encrypt(String message) {
    return encryptor.encrypt(message);
  }
  
  @Override
  public String decrypt(String encryptedMessage) {
    return encryptor.decrypt(encryptedMessage);
  }
  
  public static void main(String[] args) {
    String text = "Hello World!";
    StringEncryptor encryptor = new MyStringEncryptor(System.getenv("ENCRYPTORP"));
    System.out.println(String.format("ENC(%s)", encryptor.encrypt(text)));
  }
}
