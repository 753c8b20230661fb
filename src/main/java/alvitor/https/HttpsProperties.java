/*
 * Holds the settings for talking to a CA: the base URL, the issuer DN in its formatted form, the
 * RA user ID and password, and a ResponseTable. Values come from the setters or from loadFile,
 * which reads a properties file and passes each value through the same setters. HttpsRA's
 * constructor calls validate before it uses the URL, so checks on URL and DN happen at that point.
 * checkIssuerDN formats a certificate's issuer the same way and compares it with the stored value.
 * All string constants are produced at run time by decryptString.
 */
package alvitor.https;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.Vector;

/**
 * <pre>
 * 属性情報クラス
 * 
 * 本ライブラリで使用する各種属性をホストするクラスです。
 * 使用方法はHttpsPropertiesの次の属性にアクセスします。
 * <UL>
 *  <LI>　操作対象CAのURL
 *  <LI>　操作対象CAの発行者識別名
 *  <LI>　RA情報
 *      <UL><LI>　ユーザID
 *      <LI>　パスワード
 *      </UL>
 *  </UL>
 *
 * 利用例
 * <code><pre>
 *  	:
 *  HttpsProperties property = new HttpsProperties();
 *  try{
 *      property.loadFile(propertyFileName);
 *  }catch(Exception e){
 *      System.out.println("Property file access error : "+e.toString());
 *      System.exit(0);
 *  }
 *  	:
 * </pre></code>
 * </pre>
 */
public class HttpsProperties{

 /**
  * Property-file key names read by loadFile, decoded once per instance when the object is created.
  */
 private String urlCAKey    = decryptString("");
 private String issuerDNKey = decryptString("");
 private String userIDKey   = decryptString("");
 private String passwordKey = decryptString("");

 /**
  * Each stays null until a setter or loadFile assigns it; validate rejects a null URL or DN.
  */
 private String urlCA    = null;
 private String issuerDN = null;
 private String userID   = null;
 private String password = null;

 /**
  * Stays null unless setResponseTable is called; HttpsRA hands whatever getResponseTable returns
  * to its Response.
  */
 private ResponseTable responseTable = null;
/**
 * プロパティ定数の設定を行う。
 */
 public HttpsProperties(){
		 new ErrorTable();
 }
 public String getVersion(){
	 return decryptString("");
 }

 public String getData(){
	 return decryptString("");
 }
/**
 * プロパティ定数の設定を行う。
 *
 * @param    resCode : 　レスポンスコードとエラーメッセージのテーブル
 *
 */
 public HttpsProperties(CustomerErrorTable resCode){
	new ErrorTable(resCode);
 }

/**
 * レスポンス・コード毎に発生させる例外等の処理を定義した ResponseTable クラスのインスタンスを設定します。
 * 個別のレスポンス・コード毎に例外処理を設定したい場合にはサブクラス化してインスタンスをセットします。
 *
 * @param    responseTable ResponseTableクラスまたはそのサブクラスのインスタンス
 *
 */
 public void setResponseTable(ResponseTable responseTable){
  this.responseTable = responseTable;
 }
/*=================================================================================
 *任意の必須資料設定or参照
 *================================================================================*/

/**
 * 証明書の発行を請求する認証局のベースとなるURLを指定します。
 * 末尾のスラッシュは不要です。
 *
 * @param    url 認証局のベースとなるURL
 *
 */
 public void setUrlCA(String url){
  if(url.endsWith(""))
   this.urlCA = url;
  else
   this.urlCA = url + '/';
 }
/**
 * 認証局証明書の発行者識別名を指定します。
 * 文字列変換は次のルールになります。
 * <UL>
 *  <LI>　属性ラベルをサーブレット呼出し用フォームラベルに変換
 *  <LI>　属性を連結した文字列に置き換え
 *  <LI>　すべての文字列はURLエンコード
 * </UL>
 *
 * @param    dn   X.509証明書の発行者識別名
 *
 */
 public void setIssuerDN(String dn){
  // Stored already formatted, so getIssuerDN returns the URL-encoded form, and checkIssuerDN can
  // compare formatted strings directly; a null dn throws NullPointerException in formatDN.
  issuerDN = formatDN(dn);
 }

/**
 * レスポンス・コード毎に発生させる例外等の処理を定義する ResponseTable クラスのインスタンスを
 * 取得します。
 *
 * @return    ResponseTableクラスまたはそのサブクラスのインスタンス
 *
 */
 public ResponseTable getResponseTable(){
	return responseTable;
 }

/**
 * 証明書の発行を要求するRA情報のユーザIDを指定します。
 *
 * @param    userID サーブレット実行用に入力したユーザID
 *
 */
 public void setUserID(String userID){
  this.userID = userID;
 }

/**
 * 証明書の発行を要求するRA情報のパスワードを指定します。
 *
 * @param    passwd サーブレット実行用に入力したパスワード
 *
 */
 public void setPassword(String passwd){
  this.password = passwd;
 }

/**
 * 発行者識別名を参照します。
 * 変換後の文字列が設定されています。
 *
 * @return    認証局証明書の発行者識別名
 *
 */
 public String getIssuerDN(){
  return issuerDN;
 }

/**
 * 認証局のベースとなるURLを参照します。
 * 末尾のスラッシュが補われます。
 *
 * @return    認証を要求する認証局URL
 *
 */
 public String getUrlCA(){
  return urlCA;
 }

/**
 * RA情報のユーザIDを参照します。
 *
 * @return    RA情報のユーザID
 *
 */
 public String getUserID(){
  return userID;
 }
/**
 * RA情報のパスワードを参照します。
 *
 * @return    RA情報のパスワード
 *
 */
 public String getPassword(){
  return password;
 }
/**
 * 基本設定ファイルの内容を読み込みます。
 *
 * @param		fileName	設定ファイル名
 * 
 */
 public void loadFile(String fileName) throws IOException{
  FileInputStream in = new FileInputStream(fileName);
  Properties ps = new Properties();
  // The finally block closes the stream even when load throws; the IOException still reaches the
  // caller.
  try{
   ps.load(in);
  }finally{
   in.close();
  }
  // A missing key yields null, and setUrlCA and setIssuerDN call methods on their argument, so a
  // null there throws NullPointerException; user ID and password accept null.
  setUrlCA(ps.getProperty(urlCAKey));
  setIssuerDN(ps.getProperty(issuerDNKey));
  setUserID(ps.getProperty(userIDKey));
  setPassword(ps.getProperty(passwordKey));
 }
/**
 * 基本設定ファイルの内容を検査します。
 * 
 * @exception	HttpsException	設定ファイルのフォーマットエラー
 */
 protected void validate() throws HttpsException{
  // The order fixes which code is thrown: null URL gives 602 before the prefix test (601), then a
  // blank URL gives 602, then a null or blank DN gives 603.
  if(urlCA==null)
   throw new HttpsException(602);
  if(!urlCA.startsWith(decryptString("")))
   throw new HttpsException(601);
  if(urlCA==null || urlCA.trim().equals(""))
   throw new HttpsException(602);
  if(issuerDN==null || issuerDN.trim().equals(""))
   throw new HttpsException(603);
 }
/**
 * 発行者識別名の書式化
 */
 private String formatDN(String dn){
  // The rows are parallel: a label found at nameTable[0][j] is replaced by nameTable[1][j].
  String[][] nameTable = {{decryptString(""),"","",decryptString(""),decryptString(""),"",decryptString(""),"",decryptString("")},
                        {decryptString(""),decryptString(""),decryptString(""),decryptString(""),decryptString(""),
                         decryptString(""),decryptString(""),decryptString(""),decryptString("")}};
  String result = null;
  // 末尾の補完
  if(!dn.trim().endsWith(""))
   dn += "";
  // 属性群を分離
  Vector vField = new Vector();
  int fp=0, fq=dn.indexOf("");
  while(fq!=-1){
   vField.addElement(dn.substring(fp,fq));
   fp = fq+1;
   fq = dn.indexOf("",fp);
  }
  result = new String();

  // 属性を名称と値に分離
  for(int i=vField.size()-1;i>=0;i--){
   String attrib = vField.elementAt(i).toString();
   fq=attrib.indexOf("");
   String label = attrib.substring(0,fq).trim();
   for(int j=0;j<nameTable[0].length;j++){
    if(nameTable[0][j].equals(label)){
     result += decryptString("") + nameTable[1][j] + decryptString("") + attrib.substring(fq+1).trim() + " ";
     break;
    }
   }
  }
  
  // The one-argument URLEncoder.encode uses the platform default charset.
  result = URLEncoder.encode(result);
  
  return result;
 }
/**
 * 発行者識別名をチェック
 */
 void checkIssuerDN(String dn)throws HttpsException{
  // If no issuer DN was ever set, equals against null is false and 604 is thrown.
  if(!formatDN(dn).equals(issuerDN))
   throw new HttpsException(604);
 }

private static String decryptString(String s) {
	char[] ss = s.toCharArray();

	boolean hasNext = ss.length > 1;

	int i;
	char[] c = ss;
	int len = c.length;

	int key;
	// 文字位置に応じた鍵とのXORで復号する
	for (i = 0; hasNext ? i < len : len > 0;) {
		// The key cycles with the position, e.g. index 7 gives 7 % 5 = 2 and key 84; XOR with the
		// same key restores the input. Empty input skips the loop; a single char passes the len >
		// 0 test once, then hasNext becomes true and i < len ends the loop.
		switch (i % 5) {
		case 0:
			key = 38;
			break;
		case 1:
			key = 49;
			break;
		case 2:
			key = 84;
			break;
		case 3:
			key = 118;
			break;
		default:
			key = 5;
		}
		c[i] = (char) (c[i] ^ key);
		i++;
		hasNext = true;
		c = ss;
		len = c.length;
	}
	return new String(ss);
}
 
}
