/*
 * Record that HashFileWriter and HashWriter write as JSON and DigestManager.loadDigestFromFile
 * reads back; it pairs a serialized digest string with its algorithm name and the path of the hash
 * file.
 */
package com.dalsano.netty.digest;

import java.io.Serializable;

public class HashFile implements Serializable {
  String hashContent;
  String algorithm;
  /**
   * Transient, so Gson leaves it out of the JSON; it only tells the writers which file to create,
   * and it is null after reading back.
   */
  transient String fileName;

  public HashFile(String hashContent, String fileName, String algorithm) {
    this.hashContent = hashContent;
    this.algorithm = algorithm;
    this.fileName = fileName;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public String getHashContent() {
    return hashContent;
  }

  public void setHashContent(String hashContent) {
    this.hashContent = hashContent;
  }

  public String getAlgorithm() {
    return algorithm;
  }

  public void setAlgorithm(String algorithm) {
    this.algorithm = algorithm;
  }

}
