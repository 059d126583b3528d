package com.galvedor.server.geo.ip2location;

import java.util.List;

/**
 * The problems found in an {@link IP2LocationAdminConfig}, one message per field at most.
 */
public final class ValidationResult {

  /**
   * A problem of a field.
   */
  public record Message(String field, String message) {
  }

  private final List<Message> errors;

  ValidationResult(List<Message> errors) {
    this.errors = List.copyOf(errors);
  }

  public boolean isValid() {
    return errors.isEmpty();
  }

  /**
   * @return the problems, in the order of the fields
   */
  public List<Message> getErrors() {
    return errors;
  }

  /**
   * @return the problem of the field, null when it has none
   */
  public String getError(String field) {
    for (Message m : errors) {
      if (m.field().equals(field)) {
        return m.message();
      }
    }
    return null;
  }

}
