package de.syralio.assist;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/**
 * Custom HttpClient, that can work with self-signed certificates. To work, your
 * certificate's password needs to be entered as a string in your app's String
 * resource, that bears the key "store_pass". The name of the Bouncy Castle key
 * store file has to be "certs.bks" Those key store and trust store formats are
 * accepted by Android, however they have to be generated with Bouncy Castle's
 * libraries. Resource file resides in res/raw/certs.bks This
 * class doesn't only work with HTTPS connections, but also with HTTP
 * connections. It's just a normal DefaultHttpClient with modified ctor.
 *
 */
@SuppressWarnings("deprecation")
public class SecureHttpClient extends DefaultHttpClient {
	/**
	 * This is static, and each constructor overwrites it, so the key store is always read through
	 * the most recent context.
	 */
	private static Context context;
	private static HttpParams params = null;
	private static SchemeRegistry schemeRegistry = null;
	private static Scheme httpsScheme = null;
	private static Scheme httpScheme = null;
	private static String TAG = "MyHttpClient";

	public SecureHttpClient(Context context) {
		this.context = context;
		
		// The schemes are built once and shared by all later instances. A later context never
		// reloads the key store.
		if (httpScheme == null || httpsScheme == null) {
			httpScheme = new Scheme("http", PlainSocketFactory.getSocketFactory(), 80);
			httpsScheme = new Scheme("https", createSslSocketFactory(), 443);
		}
		this.getConnectionManager().getSchemeRegistry().register(httpScheme);
		this.getConnectionManager().getSchemeRegistry().register(httpsScheme);
	}

	private SSLSocketFactory createSslSocketFactory() {
		KeyStore trusted = null;
		InputStream in = null;

		try {
			try {
				// The "BKS" store is loaded from raw resource certs with the password from string
				// resource store_pass.
				trusted = KeyStore.getInstance("BKS");
				in = context.getResources().openRawResource(R.raw.certs);
				trusted.load(in, context.getString(R.string.store_pass).toCharArray());
				in.close();
				return new SSLSocketFactory(trusted);
			} catch (UnrecoverableKeyException e) {
				Log.d(TAG, e.getMessage());
			} catch (KeyStoreException e) {
				Log.d(TAG, e.getMessage());
			} catch (KeyManagementException e) {
				Log.d(TAG, e.getMessage());
			} catch (NoSuchAlgorithmException e) {
				Log.d(TAG, e.getMessage());
			} catch (IOException e) {
				Log.d(TAG, e.getMessage());
			} catch (Exception e) {
				Log.d(TAG, e.getMessage());
			}
		} catch (Throwable e) {
			// errors while logging are ignored as well
		}
		// Reached on any failure while loading the store or building the factory. Each exception
		// is only logged, and HTTPS falls back to the system's trusted certificates.
		return SSLSocketFactory.getSocketFactory();
	}
}
