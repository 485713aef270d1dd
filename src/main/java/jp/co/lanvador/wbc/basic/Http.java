/*
 * Fetches a URL with a blocking HTTP GET through Apache HttpClient and returns the response body
 * as bytes, or decoded as a Bitmap. Each call creates its own client and shuts down its connection
 * manager in finally. Because a call blocks until the body is read, it belongs off the UI thread.
 */
package jp.co.lanvador.wbc.basic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/*
 * HTTPアクセスクラス
 */
public class Http {
	/*
	* HTTP GETでリソースからデータを取得する
	*@param strUrl 取得するリソースのURL
	*@return 取得したデータを格納したbyte配列
	*/
	public static byte[] get(String strUrl) {
		HttpClient client = new DefaultHttpClient();
		HttpGet getMethod = new HttpGet(strUrl);
		try {
			//リクエストを送信
			HttpResponse res = client.execute(getMethod);
			// ステータスコードが400以上の場合
			if (res.getStatusLine().getStatusCode() >= 400) {
				// 取得せずに終わる
				return null;
			}
			// それ以外の場合はデータを取得する
			return EntityUtils.toByteArray(res.getEntity());
		} catch (IOException e) {
			// The IOException is logged and control falls through to return null, so callers get
			// null for both I/O errors and statuses of 400 or more.
			Log.e("Http#get", e.toString());
		} finally {
			// Runs after the returns in try as well, releasing the connections on every path.
			client.getConnectionManager().shutdown();
		}
		return null;
	}

	/*
	 * URLからデータを取得しそのバイト配列をビットマップとして返す
	 * @param url 取得するリソースのURL
	 * @param options 画像をデコードする際に調整するデコードオプション
	 * @return 取得したビットマップ
	 */
	public static Bitmap getImage(String url, BitmapFactory.Options options) {
		byte[] array = get(url);
		// A null body passes through as null; bytes that do not decode also yield null from
		// decodeByteArray.
		return (array != null)? BitmapFactory.decodeByteArray(array, 0, array.length, options): null;
	}
}
