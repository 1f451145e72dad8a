/*
 * Account check that rejects every name and password by returning false.
 */
package com.caldalix.cas.client.validation;

public class FalseAccountValidate implements IAccountValidate {

  @Override
  public boolean validateAccount(String accountName, String password) {
    return false;
  }

}
