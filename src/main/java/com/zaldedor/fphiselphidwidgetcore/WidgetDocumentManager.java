package com.zaldedor.fphiselphidwidgetcore;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**->CLASEN
 *
 * Nombre de la clase:    WidgetDocumentManager
 * Descripción:           Clase para gestionar el XML con definiciones y configuraciones
 *
 * ->CLASEN
 */

public class WidgetDocumentManager {

  private static final int initialCapacity = 1024;

  /**
   * Resolved values keyed by path. Null results are stored too, and containsKey tells a cached
   * null from a miss. getTagFromNodeText and getAttributeFromNodeText write their "key/attr"
   * entries into this same map.
   */
  private HashMap<String, String> _documentSetup;
  /**
   * Cache for getDocumentNodes. Callers receive the cached list itself, so a change a caller makes
   * to it is seen by later calls.
   */
  private HashMap<String, ArrayList<String>> _documentNodesCache;
  private String _documentPath;
  private ZipFile _documentsFile;

  private Document _XMLDoc;

  private InputStream _is = null;
  /**
   * True only when the XML came from the String constructor and parsed.
   */
  private boolean initedByString = false;

  /**
   * Malformed XML raises AssertionError from readXMLinDOM, so this constructor does not return on
   * it.
   */
  public WidgetDocumentManager(String XML){
    _documentSetup = new HashMap<String, String>(initialCapacity);
    _documentNodesCache = new HashMap<String, ArrayList<String>>(64);
    readXMLinDOM(XML);

    if (_XMLDoc != null)
      initedByString=true;
  }

  /** -> FNCNOM
   *
   * Nombre:            WidgetDocumentManager()
   * Descripción:       Constructor
   * Parámetros:
   *
   * ->FNCNOM */
  public WidgetDocumentManager(String filePath, WidgetSelphIDDocumentType type, Context appContext){

    _documentPath = filePath;
    _documentsFile = getFileFromAssets(appContext.getApplicationContext(), filePath);
    _documentSetup = new HashMap<String, String>(initialCapacity);
    _documentNodesCache = new HashMap<String, ArrayList<String>>(64);

    switch (type){
      case DTDriversLicense: GetAllResources(appContext, "DocumentDL_All.xml");break;
      case DTForeignCard: GetAllResources(appContext, "DocumentFC_All.xml");break;
      case DTCustom: GetAllResources(appContext, "DocumentCU_All.xml");break;
      default: GetAllResources(appContext, "DocumentID_All.xml");break;
    }

    if (_XMLDoc != null)
      initedByString=false;
  }


  /** -> FNCNOM
   *
   * Nombre:            getDocumentCache()
   * Descripción:       Devuelve el hashmap con valores previamente asignados
   * Parámetros:
   *
   * ->FNCNOM */
  private HashMap<String, String> getDocumentCache(){
    return _documentSetup;
  }

  /**
   * Any error is swallowed. Clearing the cache is best-effort.
   */
  private  static void deleteDeviceCache(Context context) {
    try {
      deleteDir(context.getCacheDir());
    }
    catch (Exception e) {
    }
  }

  /**
   * Deletes depth-first and stops at the first failure, leaving the remaining entries in place.
   * Returns false for null, or for a path that is neither a file nor a directory.
   */
  private static boolean deleteDir(File dir) {
    if (dir!= null && dir.isDirectory()) {
      String[] children = dir.list();
      for (String child : children) {
        boolean success = deleteDir(new File(dir, child));
        if (!success) {
          return false;
        }
      }
      // The directory is now empty so delete it
      return dir.delete();
    }
    else if (dir!= null && dir.isFile()) {
      return dir.delete();
    } else {
      return false;
    }
  }

  @SuppressWarnings("all")
  private ZipFile getFileFromAssets(Context _context, String assetsFileName) {

    // ZipFile opens a File, so the asset is first copied into the cache directory. A failed copy
    // is rethrown unchecked. A zip that cannot be opened yields null.
    File cacheFile = new File(_context.getCacheDir() + "/zaldedor-widget-" + assetsFileName);

    // Create file in cache
    try {
      InputStream inputStream = _context.getAssets().open(assetsFileName);
      byte[] buffer = new byte[8 * 1024];
      int size;
      FileOutputStream outputStream = new FileOutputStream(cacheFile);
      while ((size = inputStream.read(buffer)) != -1) {
        outputStream.write(buffer, 0, size);
      }
      inputStream.close();
      outputStream.close();
    }
    catch (final Exception e) {
      throw new RuntimeException(e);
    }

    try {
      return new ZipFile(cacheFile);
    }
    catch(Exception e){
      e.printStackTrace();
      return null;
    }
  }

  private void readXMLinDOM(String content){
    readXMLinDOM(new InputSource(new StringReader(content)));
  }

  /**
   * The reader decodes the bytes as UTF-8, whatever encoding the XML prolog declares.
   */
  private void readXMLinDOM(InputStream content) {
    try {
      readXMLinDOM(new InputSource(new InputStreamReader(content, "UTF-8")));
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      _XMLDoc = null;
    }
  }

  /**
   * Every parse failure leaves _XMLDoc null and is logged. It is then rethrown as AssertionError,
   * an Error that passes through catch (Exception) blocks in callers.
   */
  private void readXMLinDOM(InputSource content) {

    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
    DocumentBuilder dBuilder = null;
    try {
      dBuilder = dbFactory.newDocumentBuilder();
      _XMLDoc = dBuilder.parse(content);

    } catch (ParserConfigurationException e) {
      e.printStackTrace();
      _XMLDoc = null;
      Log.e("<SelphID>", "Error in DocumentBuilder: " + e.getMessage());
      throw new AssertionError(e.getMessage());
    }
    catch (SAXException e) {
      e.printStackTrace();
      _XMLDoc = null;
      Log.e("<SelphID>", "Error in DocumentBuilder: " + e.getMessage());
      throw new AssertionError(e.getMessage());
    } catch (IOException e) {
      e.printStackTrace();
      _XMLDoc = null;
      Log.e("<SelphID>", "Error in DocumentBuilder: " + e.getMessage());
      throw new AssertionError(e.getMessage());
    }
  }

  /** -> FNCNOM
   *
   * Nombre:            isInitialized()
   * Descripción:       WidgetDocumentManager initialized
   * Parámetros:
   *
   * ->FNCNOM */
  public boolean isInitialized(){
    return _XMLDoc != null;
  }

  /**
   * A computed value, including null, is cached under the exact path string.
   */
  private String getValueFromPath(Document XMLDoc, String path, boolean optional) {

    if(_documentSetup.containsKey(path))
      return _documentSetup.get(path);

    // Si no está en el cache recupero el valor y lo almaceno en el cache
    String value = getValueFromResourcePath(XMLDoc, path, optional);
    _documentSetup.put(path, value);

    return value;
  }


  /**
   * Path segments are separated by "/", and all but the last select a child, starting from the
   * document's first child. "#N" picks the N-th element child counting from 0, skipping text and
   * comment nodes. Any other segment matches the first child whose "id" attribute or node name
   * equals it.
   */
  private String getValueFromResourcePath(Document XMLDoc, String path, boolean optional){

    Node InfoNode = XMLDoc.getFirstChild();
    String[] paths = path.split("/");
    for (int i = 0; i < (paths.length - 1); ++i)
    {
      int InfoLength = InfoNode.getChildNodes().getLength();
      String element = paths[i];

      int cpos = 0;
      boolean found = false;
      for(int k=0; k<InfoLength && !found; k++) {

        Node node = InfoNode.getChildNodes().item(k);

        if (element.startsWith("#")) {
          String nodeName = node.getNodeName();
          if ( nodeName.equals("#text") || nodeName.equals("#comment") )
            continue;

          if(Integer.parseInt(element.substring(1)) == cpos) {
            InfoNode = node;
            found = true;
          }

          cpos++;
          continue;
        }

        // Si tiene atributos, comprueba si tiene uno con "id"
        String id = null;
        NamedNodeMap attributes = node.getAttributes();
        if(attributes!=null) {
          Node vTag = attributes.getNamedItem("id");
          if(vTag!=null)
            id = vTag.getTextContent();
        }

        // Comprueba el nombre del elemento
        String nodeName = node.getNodeName();

        // Coincide si el ID o el nombre del nodo es igual al elemento
        if((id != null && id.equals(element)) || nodeName.equals(element)) {
          InfoNode = node;
          found = true;
        }
      }
      // A missing segment returns null, which getValueFromPath then caches.
      if (!found)
      {
        if(!optional)
          Log.w("DocumentManager", "Invalid path '" + path + "'");

        return null;
      }
    }

    // -> Si la clave no es "tag" ni "all_text" se toma como nombre de atributo.
    String element = paths[paths.length - 1];
    String value;

    // Example: for a node <front type="A">, "tag" gives front and "all_text" gives <front
    // type="A"/>. The rebuilt tag is always self-closed and has no children.
    if(element.equals("tag")) {
      value = InfoNode.getNodeName();
    }
    else if(element.equals("all_text")) {

      StringBuilder attributes = new StringBuilder(512);
      attributes.append('<');
      attributes.append(InfoNode.getNodeName());
      for (int i = 0; i < InfoNode.getAttributes().getLength(); i++) {
          Node node = InfoNode.getAttributes().item(i);
          attributes.append(' ');
          attributes.append(node.getNodeName());
          attributes.append("=\"");
          attributes.append(node.getNodeValue());
          attributes.append("\"");
      }
      value = attributes.append("/>").toString();
    }
    else {

      NamedNodeMap attributes = InfoNode.getAttributes();
      Node vTag = attributes.getNamedItem(element);
      if(vTag == null) {

        if(!optional)
          Log.w("DocumentManager", "Invalid path '" + path + "'");

        return null;
      }

      value = vTag.getTextContent();
    }

    return value;
  }


  /**
   * Reads the element name from a start tag such as the one "all_text" builds. The name runs from
   * index 1 up to the first space, else the first '/', else '>', else a newline. Example: <front
   * type="A"/> gives front. Assumes the text starts with '<'. The result, null included, is cached
   * under path + "/tag", the same key getDocumentNode(path + "/tag") uses.
   */
  public String getTagFromNodeText(String nodeText, String path){

    if(nodeText==null)
      return null;

    String key_path = path + "/" + "tag";

    if(_documentSetup.containsKey(key_path))
      return _documentSetup.get(key_path);

    String tag = null;

    // know if multi-line or single line text node
    int iFinBloque = nodeText.indexOf(' ');
    if(iFinBloque == -1)
      iFinBloque = nodeText.indexOf('/');
    if(iFinBloque == -1)
      iFinBloque = nodeText.indexOf('>');
    if(iFinBloque == -1)
      iFinBloque = nodeText.indexOf('\n');

    if (iFinBloque != -1)
    {
      tag = nodeText.substring(1, iFinBloque);
      _documentSetup.put(key_path, tag);
    }
    else {
      Log.w("DocumentManager", "Tag name not found");
      _documentSetup.put(key_path, null);
      return null;
    }

    return tag;
  }

  /** -> FNCNOM
   *
   * Nombre:            getAttributeFromNodeText(String text, String key, String extractAttribute)
   * Descripción:       Obtiene el valor de un atributo del texto del nodo. Se especifica la clave del attributo que contendrá el texto(text)
   *                    y el atributo que se desea extraer su valor(extractAttribute)
   * Parámetros:
   *
   * @param text             Texto del nodo donde buscar
   * @param key              Identificador del documento, es para cacherlo
   * @param extractAttribute Nombre de la clave del atributo que contiene el valor a extraer
   * @return String          Valor del atributo solicitado
   *
   * ->FNCNOM
   */
  public String getAttributeFromNodeText(String text, String key, String extractAttribute) {
    return getAttributeFromNodeText(text, key, extractAttribute, false);
  }

  /** -> FNCNOM
   *
   * Nombre:            getAttributeFromNodeText(String text, String key, String extractAttribute, boolean optional)
   * Descripción:       Obtiene el valor de un atributo del texto del nodo. Se especifica la clave del attributo que contendrá el texto(text)
   *                    y el atributo que se desea extraer su valor(extractAttribute)
   * Parámetros:
   *
   * @param text             Texto del nodo donde buscar
   * @param key              Identificador del documento, es para cacherlo
   * @param extractAttribute Nombre de la clave del atributo que contiene el valor a extraer
   * @param optional         Si es true y no existe no se escribirá warning en el log
   * @return String          Valor del atributo solicitado
   *
   * ->FNCNOM
   */
  public String getAttributeFromNodeText(String text, String key, String extractAttribute, boolean optional) {

    if(text==null)
      return null;

    // The result, null included, is cached under key + "/" + extractAttribute.
    String key_path = key + "/" + extractAttribute;

    if(_documentSetup.containsKey(key_path))
      return _documentSetup.get(key_path);

    String value = null;

    // Example: for <front type="A"/> and "type", " type" is found, the value starts after the next
    // quote, and A is returned. The leading space stops a match inside a longer name such as
    // subtype.
    int iTagStart       = text.indexOf(" " + extractAttribute);
    if(iTagStart == -1) {
      if(!optional)
        Log.w("DocumentManager", "Attribute '" + extractAttribute + "' not found");

      _documentSetup.put(key_path, null);

      return null;
    }

    int iValueStart     = text.indexOf("\"", iTagStart + extractAttribute.length()) + 1;
    int iValueEnd       = text.indexOf("\"", iValueStart);

    // iValueStart es 0 si no se encontró la comilla de apertura
    if(iValueStart != 0 && iValueEnd != -1)
    {
      value = text.substring(iValueStart, iValueEnd);
      _documentSetup.put(key_path, value);
    }
    else {
      if(!optional)
        Log.w("DocumentManager", "Attribute '" + extractAttribute + "' not found");
      _documentSetup.put(key_path, null);
      return null;
    }

    return value;
  }

  /** -> FNCNOM
   *
   * Nombre:            getDocumentNode( String path )
   * Descripción:       Obtiene un valor del documento xml mediante un path
   * Parámetros:
   *
   * @param path        Cadena separada por "/" que define el nodo
   * @return            Valor correspondiente al valor definido en el path
   *
   * ->FNCNOM
   */
  public String getDocumentNode( String path ){
    return getValueFromPath( _XMLDoc, path, false );
  }

  /** -> FNCNOM
   *
   * Nombre:            getDocumentNode( String path )
   * Descripción:       Obtiene un valor del documento xml mediante un path
   * Parámetros:
   *
   * @param path        Cadena separada por "/" que define el nodo
   * @param optional    Si el valor es true el dato es opcional, por tanto, contendra un posible null
   *                    sin lanzar error al log en caso de no encontrar nodo.
   * @return            Valor correspondiente al valor definido en el path
   *
   * ->FNCNOM
   */
  public String getDocumentNode( String path, boolean optional ){
    return getValueFromPath( _XMLDoc, path, optional );
  }

  /** -> FNCNOM
   *
   * Nombre:            getDocumentNodes( String path )
   * Descripción:       Obtiene un array de claves de atributos de un nodo.
   * Parámetros:
   * @param path        Path en el cual se definen los atributos anteriores a su nodo, este es el que no se desea mostrar.
   * @return            Devuelve un array list en el cual se muestran los valores de los atributos almacenados
   * encima del nodo.
   * ->FNCNOM
   */
  public ArrayList<String> getDocumentNodes( String path ){
    return getDocumentNodes( path, false );
  }

  /** -> FNCNOM
   *
   * Nombre:            getDocumentNodes( String path )
   * Descripción:       Obtiene un array de claves de atributos de un nodo.
   * Parámetros:
   * @param path        Path en el cual se definen los atributos anteriores a su nodo, este es el que no se desea mostrar.
   * @return            Devuelve un array list en el cual se muestran los valores de los atributos almacenados
   * encima del nodo.
   * ->FNCNOM
   */
  public ArrayList<String> getDocumentNodes(String path, boolean optional){

    // Null results are cached as well, so an invalid path keeps returning null without a new
    // search.
    if(_documentNodesCache.containsKey(path))
      return _documentNodesCache.get(path);

    ArrayList<String> list = new ArrayList<String>();

    Node Info = _XMLDoc.getFirstChild();

    // An empty path splits into one empty segment that matches nothing. The check below lets it
    // through, so the children of the document's first child are listed.
    String[] keys = path.split("/");
    for (String key : keys) {

      int InfoLength = Info.getChildNodes().getLength();
      boolean found = false;
      for(int k=0; k<InfoLength && !found; k++) {
        Node node = Info.getChildNodes().item(k);

        String id = null;
        NamedNodeMap attributes = node != null ? node.getAttributes() : null;
        if(attributes!=null) {

          Node vTag = attributes.getNamedItem("id");
          if(vTag!=null)
            id = vTag.getTextContent();
        }

        String nodeName = Info.getChildNodes().item(k).getNodeName();
        if ((id != null && id.equals(key)) || nodeName.equals(key)) {
          Info = Info.getChildNodes().item(k);
          found = true;
        }
      }
      if (!path.equals("") && !found) {
        if(!optional)
          Log.w("DocumentManager", "Invalid path '" + path + "'");
        _documentNodesCache.put(path, null);
        return null;
      }
    }
    int InfoLength = Info.getChildNodes().getLength();
    for(int k=0; k<InfoLength; k++) {
      Node node = Info.getChildNodes().item(k);

      String id = null;
      NamedNodeMap attributes = node != null ? node.getAttributes() : null;
      if(attributes!=null) {
        Node vTag = attributes.getNamedItem("id");
        if(vTag!=null)
          id = vTag.getTextContent();
      }

      String nodeName = Info.getChildNodes().item(k).getNodeName();
      // Children with an "id" are listed by id and others by node name. Text and comment nodes are
      // skipped.
      if (id != null) {
        list.add(id);
      }
      else if(!nodeName.equals("#text") && !nodeName.equals("#comment")) {
        list.add(nodeName);
      }
    }

    _documentNodesCache.put(path, list);

    return list;
  }

  /** -> FNCNOM
   *
   * Nombre:            getVersion()
   * Descripción:       Obtiene la versión del XML configuración
   *
   * @return int        Valor de la versión de los documentos.
   *
   * ->FNCNOM
   */
  public int getVersion( ) {

    // "major.minor" becomes major*100 + minor, e.g. "1.5" gives 105 and "2.10" gives 210. A missing
    // version, or a string without exactly one dot, gives 100.
    String versionString = getValueFromPath(_XMLDoc, "version", false);
    String [] dPart = versionString == null ? new String[0] : versionString.split("\\.");

    if (dPart.length != 2) {
      Log.e("DocumentManager", "Error in version number");
      return 100;
    }

    return Integer.parseInt(dPart[0]) * 100 + Integer.parseInt(dPart[1]);
  }


  /** -> FNCNOM
   *
   * Nombre:            GetAllResources()
   * Descripción:       Función que obtiene el XML con todos los documentos y los almacena en el Doc
   * Parámetros:
   *
   * @param _context     Contexto del proyecto.
   * ->FNCNOM
   */
  private void GetAllResources(Context _context, String fileName) {

    try {
      _is = _context.getAssets().open(_documentPath);
      _is.close();
    }
    catch (IOException e) {
      e.printStackTrace();
      Toast.makeText(_context, "File '" + _documentPath + "' not found.", Toast.LENGTH_LONG).show();
    }

    try {
      // A failure to read the named entry falls back to DocumentID_All.xml. If that also fails,
      // the document stays unparsed and isInitialized returns false. An AssertionError from
      // malformed XML is not caught by either block.
      ZipEntry documentsEntryResource = _documentsFile.getEntry("documents/"+fileName);
      try (InputStream documentsResource = _documentsFile.getInputStream(documentsEntryResource)) {
        readXMLinDOM( documentsResource );
      }
    }
    catch(Exception e) {
      try {
        ZipEntry documentsEntryResource = _documentsFile.getEntry("documents/DocumentID_All.xml");
        try (InputStream documentsResource = _documentsFile.getInputStream(documentsEntryResource)) {
          readXMLinDOM( documentsResource );
        }
      }
      catch (Exception exx) {
        exx.printStackTrace();
      }
    }
  }

  public boolean isInitedByString() {
    return initedByString;
  }

  /** -> FNCNOM
   *
   * Nombre:            cleanup()
   * Descripción:       Libera los recursos que reserva
   * Parámetros:
   *
   * ->FNCNOM
   */
  public void cleanup() {

    try {
      if (_documentsFile != null) _documentsFile.close();
    } catch (IOException e) {
      e.printStackTrace();
    }

    // isInitialized returns false afterwards.
    _documentSetup = null;
    _XMLDoc = null;
    _documentPath = null;
  }
}
