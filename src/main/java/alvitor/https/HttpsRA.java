package alvitor.https;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.util.Vector;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * RA業務クラス
 *
 * RA業務に関連するメソッドを持つクラスです。<br>
 * RA業務は以下のとおりです。
 * <UL>
 *  <LI>　証明書の詳細表示</LI>
 *  <LI>　証明書要求の拒否</LI>
 *  <LI>　証明書要求の承認</LI>
 *  <LI>　証明書の失効</LI>
 * </UL>
 * 利用例:<br>
 * 失効情報要求<br>
 *<pre>
 * <code>HttpsRA ra = new HttpsRA(property,trustCACert,clientCert);
 *  Response response = ra.revoke(supposeCert,reason);</code>
 *</pre>
 */
public class HttpsRA extends Connection{

 private HttpsProperties properties;
 private Response response;

 public static int LOCK = 0;
 public static int READONLY = 1;

/**
 * 失効理由
 */
 public static int REV_KEY_COMPROMISE = 1;
 public static int REV_CA_COMPROMISE = 2;
 public static int REV_AFFILIATION_CHANGED = 3;
 public static int REV_SUPERSEDED = 4;
 public static int REV_CESSATION_OF_OPERATION = 5;
 public static int REV_CERTIFICATE_HOLD = 6;
 public static int REV_REMOVE_FROM_CRL = 8;

/**
 * CA自動更新属性
 */
 public static int APP_NOT_RENEWABLE = 0;
 public static int APP_AUTOMATIC_RENEWABLE = 1;
 public static int APP_RA_APPROVAL = 2;

/**
 * RAクラスのコンストラクタ
 *
 * @param    prop      HttpsPropertiesクラスのインスタンス
 * @param    caCert	認証局証明書とローカル証明書のアソシエーション
 * @param	clientCert	クライアント証明書とローカル証明書のアソシエーション
 *
 * @exception		HttpsException	プロパティ未設定等
 * 
 */	
 public HttpsRA(HttpsProperties prop,
                TrustCACertificate caCert,
                SendClientCertificate clientCert)throws HttpsException{
  try{
   prop.validate();		//プロパティ検査
  }catch(HttpsException e){
   throw e;
  }
  
  this.properties = prop;
  
  setBaseUrl(properties.getUrlCA());
  installTrustCACertificate(caCert);
  installClientCertificate(clientCert);

  response = new Response(properties.getResponseTable()); 

  setUseridPassword(prop.getUserID(),prop.getPassword());
 } 
 public String getVersion(){
	 return decryptString("");
}
 public String getData(){
	 return decryptString("");
}
/**
 * 証明書の失効
 *<p>
 * 証明書をCAが指定するパラメータ、失効理由によって失効処理をします。<br>
 * 証明書の発行者DNとPropertiesの属性が不一致の場合には失効処理されません。
 * <p>
 * @param cert 失効対象の証明書
 * @param reason 失効理由　-1:ない場合
 *
 * @exception HttpsException URL指定エラー、証明書チェーン失敗等
 * @exception IOException ネットワークエラー
 * @return レスポンスクラス
 */
 public Response revoke(X509Certificate cert,int reason)throws HttpsException,IOException{
  Name name = (Name)cert.getIssuerDN();

  properties.checkIssuerDN(name.toString());
  
  return revoke(cert.getSerialNumber(),reason);

 }

/**
 * 失効情報の入力
 *<p>
 * 失効情報入力画面に入力されたパラメータをCA側の指定する失効サーブレットへ送信します。<br>
 * 失効理由には理由コードを指定してください。<br>
 * 理由コードはデフォルトの設定値がHttpsRAメンバで用意されています。
 * <p>
 * @param serial 対象証明書のシリアル番号
 * @param reason 失効理由　-1:ない場合
 *
 * @exception HttpsException URL指定エラー、証明書チェーン失敗等
 * @exception IOException ネットワークエラー
 * @return レスポンスクラス
 */
 public Response revoke(java.math.BigInteger serial,int reason)
                       throws HttpsException,IOException{
  String formData = decryptString("") + properties.getIssuerDN() + decryptString("") + serial.toString(16);
  
  if(reason>-1)
   formData += decryptString("") + reason;
	
try{
  openRequest(shell.getRARevoke());	
 }catch(IOException e){
  throw e;
 }


  sendRequestBody(formData);

  try{
   response.parse(readResponse());	//レスポンスをパースする
  }catch(HttpsException e){
   throw e;
  }

  return response;
 }

/**
 * 入力情報の取得
 * <p>
 * RA業務に必要な入力画面を表示するサーブレットをオープンし、画面中の各入力部品の現在の
 * パラメータを取得します。<br><br>
 * <p>
 * @param id 取得対象のID
 * @param mode 取得モード
 *
 * @exception HttpsException 指定エラー、証明書チェーン失敗等
 * @exception IOException ネットワークエラー
 * @return レスポンスコンテナ
 */
 public IdentContainer getCertificate(String id,int mode)throws HttpsException,IOException{
  String formData = decryptString("") + id + decryptString("") + id + decryptString("") + mode;

  try{
   openRequest(shell.getRADisplayCert() + formData);
  }catch(IOException e){
   throw e;
  }
  
  // ここでrawデータを取得してIdentContainerと渡す
  IdentContainer contents = new IdentContainer();
  try{
   contents.parseIdent(parseFormFields());
  }catch(HttpsException e){
   throw new HttpsException(e.toString());
  }
  return contents;
 }

/**
 * 証明書契約の承認
 *<p>
 * 証明書契約の承認を行います。
 * <p>
 * @param contents　契約パラメータ
 * @param valid 有効期間
 * @param middleText 付加テキスト
 *
 * @exception HttpsException URL指定エラー、証明書チェーン失敗等
 * @exception IOException サーブレットオープンエラー
 * @return レスポンスコンテナ
 */
 public Response approveCertificate(IdentContainer contents,
                                    int valid,
                                    String middleText)throws HttpsException,IOException{
  String formData = contents.buildQuery();

  if(valid != -1)
   formData += decryptString("") + valid;
  else
   formData += decryptString("");

  formData += decryptString("");

  if(middleText!= null && !middleText.equals(""))
   formData += decryptString("") + URLEncoder.encode(middleText);
  else
   formData += decryptString("");

  try{
   openRequest(shell.getRAApprove());
  }catch(IOException e){
   throw e;
  }

  sendRequestBody(formData);

  try{
   response.parse(readResponse());	//レスポンスをパースする
  }catch(HttpsException e){
   throw e;
  }

  return response;
 }

/**
 * 証明書契約の拒否処理
 * <p>
 * 証明書契約の拒否を行います。
 * <p>
 * @param contents　証明書契約パラメータコンテナ
 * @param comment　コメント
 * @return レスポンスコンテナ
 *
 * @exception HttpsException URL指定エラー、証明書チェーン失敗等
 * @exception IOException ネットワークエラー
 */
 public Response rejectCertificate(IdentContainer contents,
                                   String comment) throws HttpsException,IOException{
  String formData = contents.buildQuery() + decryptString("");

  if(comment != null && !comment.equals(""))
   formData += decryptString("") + URLEncoder.encode(comment);
  else
   formData += decryptString("");

  try{
   openRequest(shell.getRAApprove());
  }catch(IOException e){
   throw e;
  }

  sendRequestBody(formData);

  try{
   response.parse(readResponse());	//レスポンスをパースする
  }catch(HttpsException e){
   throw e;
  }

  return response;
 }

/**
 * 応答HTML中のフォーム部品の名前と値を順に取得する
 */
 private Vector parseFormFields() throws HttpsException,IOException{
  HTMLEditorKit editorKit = new HTMLEditorKit();
  HTMLDocument doc = (HTMLDocument)editorKit.createDefaultDocument();
  FilterInputStream in = new DataInputStream(connection.getInputStream());
  String bufIn = "";
  int c = in.read();
  do{
	  if(c==-1){
		  in.close();
		  break;
	  }
	  bufIn += (char)c;
	  c = in.read();
  }while(true);
  
  ByteArrayInputStream bais = new ByteArrayInputStream(bufIn.getBytes("ISO-8859-1"));
  try{
   editorKit.read(bais,doc,0);
  }catch(BadLocationException e){
   throw new HttpsException(605);
  }

  ElementIterator iter = new ElementIterator(doc);

  Vector value = new Vector();
  for(Element elm=iter.next();elm!=null;elm=iter.next()){
   String inputName = (String)(elm.getAttributes().getAttribute(HTML.Attribute.NAME));
   if(inputName !=null){
    value.addElement(inputName);
    value.addElement(elm.getAttributes().getAttribute(HTML.Attribute.VALUE));
   }
  }
  
 return value;	 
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
		switch (i % 5) {
		case 0:
			key = 111;
			break;
		case 1:
			key = 76;
			break;
		case 2:
			key = 39;
			break;
		case 3:
			key = 70;
			break;
		default:
			key = 123;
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
