// Host stand-in: an error meant for the user (see README, "Host stand-in").
package com.dravivo.systemwideinterfaces.core;

public class UserException extends RuntimeException {
  public enum ExceptionCategory { Custom, DataValidation, Security }

  private final ExceptionCategory category;

  public UserException(ExceptionCategory category, String message) {
    super(message);
    this.category = category;
  }

  public ExceptionCategory getCategory() {
    return category;
  }

  public com.dravivo.core.objectmanagement.DataValidationInfo getDataValidationFeedback() {
    return null;
  }
}
