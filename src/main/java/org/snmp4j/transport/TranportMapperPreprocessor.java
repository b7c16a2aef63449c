package org.snmp4j.transport;

/**
 * The transport mapper preprocessor interface defines a single preprocessing
 * step.
 */
public interface TranportMapperPreprocessor {

  /**
   * Does some preprocessing.
   */
  void proccess();

}
