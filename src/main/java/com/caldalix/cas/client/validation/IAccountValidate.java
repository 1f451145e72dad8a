/*
 * Checks an account name and password, returning true when the pair is accepted.
 */
package com.caldalix.cas.client.validation;

public interface IAccountValidate {
  boolean validateAccount(String accountName, String password);
}
