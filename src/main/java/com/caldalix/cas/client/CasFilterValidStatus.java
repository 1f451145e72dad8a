/*
 * Checks whether a remote endpoint answers, either a URL passed in or the casServerLoginUrl read
 * from a cas.properties resource on the context class loader. A static initializer builds one TLS
 * socket factory and one hostname verifier, both deferring to the platform defaults.
 * isValidEndPoint attaches them to each HTTPS connection it opens. isValidEndPoint accepts a
 * response when its status code is in the acceptable list, while isValid accepts the login page
 * when it reports a positive content length. Both methods print failures and return false rather
 * than throwing, and all state is held in static fields.
 */
package com.caldalix.cas.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CasFilterValidStatus {
  
  /**
   * Status codes that count as a live endpoint: success, accepted, not-modified and both redirect
   * codes, so a server that redirects to its login page still passes.
   */
  private static final int[] DEFAULT_ACCEPTABLE_CODES = new int[] {200, 304, 302, 301, 202};
  private static int[] acceptableCodes = DEFAULT_ACCEPTABLE_CODES;

  /**
   * Milliseconds, applied to each connection, so an unresponsive host makes isValidEndPoint return
   * false after about five seconds per phase.
   */
  private static int connectionTimeout = 5000;
  private static int readTimeout = 5000;
  
  private static SSLSocketFactory sslSocketFactory = null;
  
  private static HostnameVerifier hostnameVerifier = null;
  
  static {
    try {
      // Takes the platform trust manager. Initialising with a null KeyStore makes it use the JVM
      // default trust store, and the first returned manager is cast to X509TrustManager.
      SSLContext context = SSLContext.getInstance("TLS");
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init((KeyStore) null);
      final X509TrustManager defaultTrustManager = (X509TrustManager) factory.getTrustManagers()[0];
      
      // Delegates server checks and accepted issuers to the default manager, so server
      // certificates are judged as the platform would judge them.
      TrustManager trustManager = new X509TrustManager() {
        @Override
        public X509Certificate[] getAcceptedIssuers() {
          return defaultTrustManager.getAcceptedIssuers();
        }
        
        @Override
        public void checkServerTrusted(X509Certificate[] certs, String authType)
            throws CertificateException {
          System.out.println(certs);
          defaultTrustManager.checkServerTrusted(certs, authType);
        }
        
        @Override
        public void checkClientTrusted(X509Certificate[] certs, String authType)
            throws CertificateException {
        }
      };
      
      context.init(null, new TrustManager[]{trustManager}, null);
      sslSocketFactory = context.getSocketFactory();
      
      // Looks up HttpsURLConnection's default verifier on every call, so a later change of that
      // default takes effect here.
      hostnameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
          System.out.println(hostname);
          return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
        
      };
    }catch(Throwable e) {
      // Failures are only printed and both fields stay null.
      // HttpsURLConnection.setSSLSocketFactory then rejects the null factory with
      // IllegalArgumentException, which isValidEndPoint's outer catch turns into false.
      e.printStackTrace();
    }
    
  }
  
  /**
   * Returns true only when the response code is one of acceptableCodes. For example, a 302 answer
   * gives true, while 404, 500 or a timeout gives false.
   */
  public static boolean isValidEndPoint (String endPointUrl) {
    
    try {
      // A null or malformed URL throws here, and the outer catch returns false.
      URL url = new URL(endPointUrl);
      HttpURLConnection connection = null;
  
      try {
          // The cast needs an http or https URL. Another scheme fails the cast and ends in the
          // outer catch, which returns false.
          connection = (HttpURLConnection) url.openConnection();
          
          connection.setConnectTimeout(connectionTimeout);
          connection.setReadTimeout(readTimeout);
  
          if (connection instanceof HttpsURLConnection) {
              final HttpsURLConnection sslConn = (HttpsURLConnection) connection;
              
              sslConn.setSSLSocketFactory(sslSocketFactory);
              sslConn.setHostnameVerifier(hostnameVerifier);
          }
          
          connection.connect();
  
          final int responseCode = connection.getResponseCode();
  
          for (int i = 0; i < acceptableCodes.length; i++) {
              final int acceptableCode = acceptableCodes[i];
  
              if (responseCode == acceptableCode) {
                  return true;
              }
          }
      } catch (final IOException e) {
          // nothing to do
      } finally {
          // Runs on success and failure alike, releasing the connection before the result is
          // returned.
          if (connection != null) {
              connection.disconnect();
          }
      }
      return false;
    }catch(Throwable e) {
      e.printStackTrace();
    }
    return false;
  }
  
  /**
   * Returns false when cas.properties is missing, when it has no casServerLoginUrl (new URL(null)
   * throws MalformedURLException), or when the page's length is unknown or zero.
   */
  public static boolean isValid() {
    InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("cas.properties");
    
    if (inputStream != null) {
      try {
        Properties properties = new Properties();
        
        properties.load(inputStream);
        
        String serverLoginUrl = properties.getProperty("casServerLoginUrl");
        
        URLConnection connection = null;
        try {
          URL loginUrl = new URL(serverLoginUrl);
          connection = loginUrl.openConnection();
          
          // getContentLength connects implicitly. It returns -1 when no Content-Length header is
          // sent, which also yields false.
          int length = connection.getContentLength();
          if (length > 0) {
            return true;
          }
        }catch(MalformedURLException e) {
          e.printStackTrace();
        }catch(IOException e) {
          e.printStackTrace();
        }finally {
          // instanceof is false for a null connection, so nothing is disconnected when
          // openConnection was never reached.
          if (connection instanceof HttpURLConnection) {
            ((HttpURLConnection) connection).disconnect();
          }
        }
      }catch(Throwable e) {
        e.printStackTrace();
      }finally {
        // Closes the properties stream on every path once it has been obtained.
        try {
          inputStream.close();
        }catch(IOException e) {
          e.printStackTrace();
        }
      }
    }
    
    return false;
  }
}
