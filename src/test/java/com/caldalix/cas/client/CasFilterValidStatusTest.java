package com.caldalix.cas.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CasFilterValidStatusTest {
  @Test
  public void statusChecksSeeTheCasServer() throws Exception {
    TestApp.startCas();
    assertTrue(CasFilterValidStatus.isValid());
    assertTrue(CasFilterValidStatus.isValidEndPoint(TestApp.CAS + "/login"));
    assertFalse(CasFilterValidStatus.isValidEndPoint(TestApp.CAS + "/unknown"));
    // Nothing listens on port 8189 here, so an unreachable endpoint must count as invalid.
    assertFalse(CasFilterValidStatus.isValidEndPoint("http://localhost:8189/cas/login"));
  }
}
