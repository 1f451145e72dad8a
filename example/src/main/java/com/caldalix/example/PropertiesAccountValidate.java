/*
 * Loads the account file once, from the classpath root, in the constructor, and then compares each
 * password with the value stored under the account name.
 */
package com.caldalix.example;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import com.caldalix.cas.client.validation.IAccountValidate;

/** Accepts the accounts listed with their passwords in accounts.properties. */
public class PropertiesAccountValidate implements IAccountValidate {
  private final Properties accounts = new Properties();

  public PropertiesAccountValidate() throws IOException {
    try (InputStream in = getClass().getResourceAsStream("/accounts.properties")) {
      accounts.load(in);
    }
  }

  @Override
  public boolean validateAccount(String accountName, String password) {
    // An unknown account gives null, which no password equals, and a null password fails before
    // the lookup.
    return password != null && password.equals(accounts.getProperty(accountName));
  }
}
