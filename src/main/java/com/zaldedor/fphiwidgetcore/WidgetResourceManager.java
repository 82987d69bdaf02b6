/*
 * Unpacks a zip asset into a ZipFile and serves widget layout values, translated strings,
 * density-matched images, fonts and video files from it. The constructor copies the asset to the
 * cache directory and opens it. GetAllResources then parses widget.xml, records the
 * resources/<N>dpi/ folders and the strings files, picks a target density and a strings file, and
 * parses that file. Every XML lookup goes through getValueFromPath, which reads slash-separated
 * paths against either document and memoizes the results in one map shared by both. Images, fonts
 * and video paths have their own caches keyed by zip entry name, and after cleanup closes the zip,
 * a load that misses its cache has no zip to read.
 */
package com.zaldedor.fphiwidgetcore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Loads a widget resource zip from assets: widget.xml for layout and setup,
 * strings/strings.<code>.xml for text, and resources/<N>dpi/ folders for images, fonts and videos.
 * Lookups are cached until the widget XML or the strings are reloaded.
 */
public class WidgetResourceManager {

    /**
     * Parsed widget.xml; layout, element and configuration paths are resolved against it.
     */
    private Document _XMLDoc;
    /**
     * Parsed strings file for the resolved language, or an empty strings root; translate reads it.
     */
    private Document _XMLL10n;
    private Context _context;
    private String _resourcePath;
    private ZipFile _resourcesFile;
    private String _locale;
    private String _language;
    private Random _rnd = new Random();
    /**
     * Set only when the asset opens in GetAllResources; it is closed at once but stays non-null,
     * so isInitialized reports whether the asset existed.
     */
    private InputStream _is = null;
    private String _forcedLanguage = ""; //empty string to use default language

    private String _resolved_language= "";

    /**
     * Path-to-value cache filled by getValueFromPath for both documents; reloading either document
     * clears all of it.
     */
    private HashMap<String, String> _widgetSetup;
    /**
     * Maps a language code taken from a strings file name to that entry's name; the plain
     * strings.xml maps to the empty code.
     */
    private HashMap<String, String> _widgetAvailableTranslations;
    private HashMap<String, Bitmap> _widgetBitmaps;
    private HashMap<String, Typeface> _widgetFonts;
    private HashMap<String, String> _widgetVideos;
    /**
     * Density of each resources/<N>dpi/ folder in zip entry order; unused slots hold -1, and the
     * scan has room for 20 folders.
     */
    private int[] _DPIs = new int[20];
    /**
     * Target density folder chosen from the device density; images are looked up here first.
     */
    private int _DPI;
    private int _DPIResources; //lowest DPI folder available in resources

    /**
     * Fields are assigned in this order because getFileFromAssets needs _context for the cache
     * directory, and GetAllResources needs the language fields and the empty maps.
     */
    public WidgetResourceManager(String fileName, String forcedLanguage, Context context) {
        this._context = context;
        this._resourcePath = fileName;

        this._resourcesFile = getFileFromAssets(fileName);

        Locale l = Locale.getDefault();
        this._locale = l.toString();
        this._language = l.getLanguage();
        this._forcedLanguage = forcedLanguage;

        this._widgetSetup = new HashMap<>();
        this._widgetAvailableTranslations = new HashMap<>();
        this._widgetBitmaps = new HashMap<>();
        this._widgetFonts = new HashMap<>();
        this._widgetVideos = new HashMap<>();
        // Marks every slot empty so the DPI searches skip the slots the zip scan does not fill.
        Arrays.fill(this._DPIs, -1);

        GetAllResources();
    }

    private ZipFile getFileFromAssets(String fileName) {
        ZipFile ret = null;

        // ZipFile needs a real file, so the asset is copied to the cache directory first; a failed
        // copy throws RuntimeException, while a failed open only logs and returns null.
        File tmpFile = new File(_context.getCacheDir() +"/zaldedor-widget-" + fileName);

        try {
            InputStream inputStream = _context.getAssets().open(fileName);
            byte[] buffer = new byte[8 * 1024];
            int size;
            FileOutputStream fos = new FileOutputStream(tmpFile);
            while ((size = inputStream.read(buffer)) != -1) {
                fos.write(buffer, 0, size);
            }
            inputStream.close();
            fos.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        try {
            ret = new ZipFile(tmpFile);
            // The temporary file is unlinked right after opening; the open ZipFile keeps reading
            // it through its file handle.
            tmpFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Parses with UTF-8 decoding; a parse failure only logs and leaves _XMLDoc as it was.
     */
    private void readWidgetXMLinDOM(InputStream resourceStrings) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            _XMLDoc = db.parse(new InputSource(new InputStreamReader(resourceStrings, "UTF-8")));
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the widget layout with XML text, clearing the path cache first so no value from the
     * old document is returned.
     */
    public void readWidgetXMLinDOM(String xml) {
        _widgetSetup.clear();
        readWidgetXMLinDOM(new ByteArrayInputStream(xml.getBytes(Charset.forName("UTF-8"))));
    }

    private void readLocalizedStringsInDOM(InputStream resourceStrings) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            _XMLL10n = db.parse(new InputSource(new InputStreamReader(resourceStrings, "UTF-8")));
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the strings document; it clears the same shared cache, so cached layout values are
     * dropped too.
     */
    public void readLocalizedStringsInDOM(String xml) {
        _widgetSetup.clear();
        readLocalizedStringsInDOM(new ByteArrayInputStream(xml.getBytes(Charset.forName("UTF-8"))));
    }

    public boolean isInitialized() {
        return _is != null;
    }

    /**
     * Returns the folder density nearest to d, and a tie keeps the earlier slot because only a
     * strictly smaller difference replaces it. With folders 160, 320, 480 in that order, d 400
     * gives 320, since both neighbours differ by 80. With no folder at all, slot 0 is returned,
     * which holds -1.
     */
    private int getClosestDPIAvailable(int d) {
        int min = Integer.MAX_VALUE, min_idx = 0;

        for (int i = 0; i < _DPIs.length; i ++) {
            if (_DPIs[i] > 0) { //if _DPIs[i]==-1 -> not valid
                int dif = Math.abs(d - _DPIs[i]);
                if (dif < min) {
                    min = dif;
                    min_idx = i;
                }
            }
        }

        return _DPIs[min_idx];
    }

    /**
     * Returns the nearest folder density not below d, e.g. 480 for d 400 with folders 160, 320,
     * 480. When every folder is below d, min_idx stays 0 and slot 0 is returned, whatever it
     * holds.
     */
    private int getGreatestClosestDPIAvailable(int d) {
        int min = Integer.MAX_VALUE, min_idx = 0;

        for (int i = 0; i < _DPIs.length; i ++) {
            if ((_DPIs[i] > 0) && (_DPIs[i]>=d)) { //_DPIs[i]==-1 -> not valid
                int dif = Math.abs(d - _DPIs[i]);
                if (dif < min) {
                    min = dif;
                    min_idx = i;
                }
            }
        }

        return _DPIs[min_idx];
    }


    /**
     * Null and empty keys come back unchanged, and a key missing from the strings document comes
     * back as itself.
     */
    public String translate(String text) {

        if (text==null) {
            return null;
        }

        if (text.equals("")) {
            return text;
        }

        String value = getValueFromPath(_XMLL10n, text);

        if (value == null) {
            return text;
        }

        return value;
    }

    /**
     * Builds paths of the form "node/element/attribute", which getValueFromPath splits on "/".
     */
    private String createPath(String nodeId, String elementId, String attributeId) {
        return nodeId + "/" + elementId + "/" + attributeId;
    }

    /**
     * Resolves three path shapes. "config/<x>/<attr>" reads an attribute of the first
     * zaldedor-widget-conf element. A single token such as a string key returns the text of the
     * element with that id. "<node>/<element>/<attr>" finds the node by id, then its direct child
     * whose id attribute equals the second token, and returns that child's attribute.
     */
    private String getValueFromPath(Document doc, String path) {
        // Check if the value is on the cached setup
        String ret = _widgetSetup.get(path);

        if (ret != null) return ret;

        String[] pathTags = path.split("/");

        int l = pathTags.length;
        // Only a path made of slashes alone, such as "/", splits to no tokens.
        if (l == 0) return "";

        if ((pathTags[0].equals("config"))) {
            // Take the value from the configuration
            Node configNode = doc.getElementsByTagName("zaldedor-widget-conf").item(0);
            // The middle token is ignored for config paths, so getVersion passes "config//version"
            // and reads the attribute "version".
            Node element = configNode.getAttributes().getNamedItem(pathTags[2]);

            if (element == null) {
                return null;
            }

            ret = element.getNodeValue();

            // Cache the value
            _widgetSetup.put(path, ret);

            return ret;

        }

        Element node = doc.getElementById(pathTags[0]);

        if (node == null) {
            // Cache the null value
            _widgetSetup.put(path, null);

            Log.e("ResourceManager", "Error in path '" + path + "'");

            return null;
        }

        if (l == 1) {
            ret = node.getTextContent();
            // Cache the value
            _widgetSetup.put(path, ret);

            return ret;

        } else {
            // Only direct children of the node are scanned; deeper elements with a matching id are
            // not reached.
            Node element = node.getFirstChild();
            while (element != null) {
                if (element.hasAttributes()) {
                    Node attrId = element.getAttributes().getNamedItem("id");

                    String strId = attrId.getNodeValue();

                    if (strId.equals(pathTags[1])) {

                        try {
                            Node attr = element.getAttributes().getNamedItem(pathTags[2]);
                            ret = attr.getNodeValue();
                        } catch (Exception e) {
                            // A child whose id matches but that lacks the requested attribute
                            // yields null here, without caching.
                            return null;

                        }

                        break;
                    }
                }
                element = element.getNextSibling();
            }
            // Cache the value
            _widgetSetup.put(path, ret);

            return ret;
        }
    }

    public String getNodeType(String nodeId, String elementId) {

        return getValueFromPath(_XMLDoc, createPath(nodeId, elementId, "content_type"));
    }

    public int getSetupColor(String nodeId, String elementId, String attrId) {
        // Magenta is returned when the attribute is missing or is not 7 or 9 characters long.
        int ret = Color.parseColor("#FFFF00FF");
        String strColor = getValueFromPath(_XMLDoc, createPath(nodeId, elementId, attrId));
        if ((strColor != null) && ((strColor.length() == 7) || (strColor.length() == 9))) {
            // A 9-character value is read as #RRGGBBAA and rotated to #AARRGGBB, the order
            // Color.parseColor expects: "#11223380" becomes "#80112233".
            if (strColor.length() > 7)
                strColor = "#" + strColor.substring(7, 9) + strColor.substring(1, 7);

            ret = Color.parseColor(strColor);
        }
        return ret;
    }

    public String getResourceId(String nodeId, String elementId, String attrId) {
        return getValueFromPath(_XMLDoc, createPath(nodeId, elementId, attrId));
    }

    public boolean isAttribute(String nodeId, String elementId, String attrId) {
        String attr = getValueFromPath(_XMLDoc, createPath(nodeId, elementId, attrId));

        return (attr != null);
    }

    public String getTextId(String nodeId, String elementId, String attrId) {
        return getValueFromPath(_XMLDoc, createPath(nodeId, elementId, attrId));
    }

    public String getString(String nodeId, String elementId, String attrId) {
        return getValueFromPath(_XMLDoc, createPath(nodeId, elementId, attrId));
    }

    /**
     * Encodes "major.minor" as major*100+minor, so "2.5" gives 205 and "1.10" gives 110. Any other
     * number of dot-separated parts logs an error and returns 100.
     */
    public int getVersion() {
        String version = getValueFromPath(_XMLDoc, createPath("config", "", "version"));

        // The dot is escaped because split takes a regular expression.
        String[] tags = version.split("\\.");

        if (tags.length != 2) {
            Log.e("ResourceManager", "Error in version number");
            return 100;
        }

        return (Integer.parseInt(tags[0]) * 100) + Integer.parseInt(tags[1]);
    }

    public float getFloat(String nodeId, String elementId, String attrId) {
        String ret = getValueFromPath(_XMLDoc, createPath(nodeId, elementId, attrId));
        return Float.parseFloat(ret);
    }

    /**
     * Unlike getFloat, a missing attribute returns def instead of reaching parseFloat.
     */
    public float getFloatOrDefault(String nodeId, String elementId, String attrId, float def) {
        String ret = getValueFromPath(_XMLDoc, createPath(nodeId, elementId, attrId));
        if (ret == null) return def;
        return Float.parseFloat(ret);
    }

    /**
     * Values other than LEFT, RIGHT and CENTER also map to Gravity.CENTER.
     */
    public int getAlign(String nodeId, String elementId, String attrId) {
        String ret = getValueFromPath(_XMLDoc, createPath(nodeId, elementId, attrId));

        switch (ret) {
            case "LEFT":
                return Gravity.LEFT;

            case "RIGHT":
                return Gravity.RIGHT;

            case "CENTER":
                return Gravity.CENTER;

            default:
                return Gravity.CENTER;
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    ////////////   METODOS PARA DIBUJAR LO QUE DEFINIMOS EN EL XML //////////////
    /////////////////////////////////////////////////////////////////////////////
    public List<HashMap<String,Object>> getElements(String modeId) {

        // Lists each element child of the node whose id is modeId, in document order. Each map
        // holds the tag name under "type", the id attribute under "id", and "mode" when that
        // attribute exists; text and comment nodes are skipped.
        List<HashMap<String,Object>> ret = new ArrayList();
        HashMap<String, Object> element;

        Node mode = _XMLDoc.getElementById(modeId);

        for(int i=0; i< mode.getChildNodes().getLength(); i++) {

            Node item = mode.getChildNodes().item(i);

            if (item.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            element = new HashMap<>();
            element.put("type", item.getNodeName());
            element.put("id", item.getAttributes().getNamedItem("id").getNodeValue());

            if (item.getAttributes().getNamedItem("mode")!=null) {
                element.put("mode", item.getAttributes().getNamedItem("mode").getNodeValue());
            }

            ret.add(element);
        }

        return ret;
    }

    /////////////////////////////////////////////////////////////////////////////
    ///////////////////////   FIN DE LOS METODOS   //////////////////////////////
    /////////////////////////////////////////////////////////////////////////////

    private void GetAllResources() {
        // The asset is opened again only to check that it exists: a missing asset shows a Toast,
        // and _is then stays null for isInitialized.
        try {
            _is = _context.getAssets().open(this._resourcePath);
            _is.close();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(_context, "File '" + this._resourcePath + "' not found.", Toast.LENGTH_LONG).show();
        }

        try {
            readWidgetXMLinDOM(_resourcesFile.getInputStream(_resourcesFile.getEntry("widget.xml")));
        } catch (IOException e) {
            e.printStackTrace();
        }

        final Enumeration<? extends ZipEntry> entries = _resourcesFile.entries();

        String srcFolder = "resources/";
        String fileName;

        int indexDPIs = 0;

        // Entries are classified by name only: directory entries such as "resources/480dpi/" add a
        // density, strings files add a language code, and anything under __MACOSX is ignored.
        while (entries.hasMoreElements()) {
            final ZipEntry entry = entries.nextElement();
            fileName = entry.getName();

            if (fileName.contains("__MACOSX")) {
                //skip macOS metadata folder
            } else if (fileName.startsWith(srcFolder) && fileName.endsWith("dpi/")) {
                // "resources/480dpi/" loses the prefix, "dpi" and the slash, leaving "480".
                String sDPI = fileName.replace(srcFolder, "").replace("dpi", "").replace("/", "");
                _DPIs[indexDPIs] = Integer.parseInt(sDPI);
                indexDPIs++;

            } else if (fileName.startsWith("strings/strings.") && fileName.endsWith(".xml")) {
                // "strings/strings.es_ES.xml" becomes ".es_ES." after the first two replaces and
                // "es_ES" once the dots go; "strings/strings.xml" becomes the empty code.
                final String code = fileName.replace("strings/strings", "").replace("xml", "").replace(".", "");
                _widgetAvailableTranslations.put(code, fileName);
            }
        }

        DisplayMetrics metrics = _context.getResources().getDisplayMetrics();
        int densityDpi = metrics.densityDpi; //RESOLUTION CURRENT DEVICE
        int validDPI =  getClosestDPIAvailable(densityDpi);
        int biggerDPI =  getGreatestClosestDPIAvailable(densityDpi);
        // Taking the larger of the two prefers a folder at or above the device density. A 400 dpi
        // device with folders 160, 320, 480 gets 480, and a 640 dpi device also gets 480 because
        // no folder reaches 640.
        _DPI = Math.max(validDPI, biggerDPI);
        // The distance to 0 is the density itself, so this picks the smallest folder; fonts and
        // videos are read only from it.
        _DPIResources = getClosestDPIAvailable(0); //the lowest DPI available

        String language = ""; //environment language "" -> device default language

        // A forced language with no strings file falls to the empty code, not to the device
        // locale. Without a forced language, the full locale such as "es_ES" is tried before the
        // bare language "es". The empty code selects the plain strings.xml when it exists.
        if ((_forcedLanguage == null) || _forcedLanguage.equals("")) {
            if (_widgetAvailableTranslations.containsKey(_locale)) {
                language = _locale;
            } else if (_widgetAvailableTranslations.containsKey(_language)) {
                language = _language;
            }
        } else {
            if (_widgetAvailableTranslations.containsKey(_forcedLanguage)) {
                language = _forcedLanguage;
            }
        }

        String fileXML = _widgetAvailableTranslations.get(language);

        // getLanguage reports this code, which is empty when the plain strings file, or none, was
        // chosen.
        _resolved_language = language;

        if (fileXML == null) {
            // No strings file for the language and no plain one: every key translates to itself.
            readLocalizedStringsInDOM("<strings/>");
        } else {
            try {
                readLocalizedStringsInDOM(_resourcesFile.getInputStream(_resourcesFile.getEntry(fileXML)));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public  String getLanguage() {
        return _resolved_language;
    }

    /**
     * Returns _DPI when the file is in the target folder. Otherwise it returns the folder holding
     * the file whose density is nearest _DPI; slots are scanned from last to first, so a tie keeps
     * the later slot. When no folder holds the file, it logs and still returns _DPI, and getImage
     * then returns null.
     */
    private int getBestDPIAvailableForResource(String fileName) {
        String fullFileName = "resources/" + _DPI + "dpi/" + fileName;

        ZipEntry entry = _resourcesFile.getEntry(fullFileName);
        if (entry != null) {
            return _DPI;
        }

        int min = Integer.MAX_VALUE, idx = -1;
        for (int i = _DPIs.length - 1; i >= 0; i--) {
            if (_DPIs[i] >= 0) {  //_DPIs[i]==-1 -> not valid
                String newFile = "resources/" +_DPIs[i] + "dpi/" + fileName;
                entry = _resourcesFile.getEntry(newFile);
                if (entry != null) {
                    int dif = Math.abs(_DPIs[i] - _DPI);
                    if (dif < min) {
                        min = dif;
                        idx = i;
                    }
                }
            }
        }

        if (idx == -1) {
            Log.e("ResourceManager", "No available DPI for resource '" + fileName +"'");
            return _DPI;
        }

        return _DPIs[idx];
    }

    /**
     * Rounds the image folder density down to a multiple of 20 and divides the device density by
     * it. For example, 213 rounds to 200, and an image from the 320 folder on a 480 dpi device
     * gets a scale of 1.5.
     */
    private float getScaleImageBasedOnDensity(int DPIImage) {
        //round the image DPI down to a multiple of 20 to get the scale
        int floorDensity = DPIImage / 20;
        floorDensity *= 20;

        DisplayMetrics metrics = _context.getResources().getDisplayMetrics();

        return (float) metrics.densityDpi / floorDensity;
    }

    public Bitmap getImage(String fileName) {
        return getImage(fileName, true, true);
    }

    public Bitmap getImage(String fileName, boolean doAutoScale) {
        return getImage(fileName, doAutoScale, true);
    }

    /**
     * A cached bitmap is returned even when use_cache is false; that flag only decides whether a
     * newly decoded bitmap is stored.
     */
    public Bitmap getImage(String fileName, boolean doAutoScale, boolean use_cache) {
        InputStream is;

        if ((fileName==null) || fileName.equals("")) {
            return  null;
        }

        //for each resource, check in which DPI folder exists
        String newFileName = "resources/" + _DPI + "dpi/" + fileName + (doAutoScale ? "" : "#unscaled");
        // The key uses the _DPI folder even when the bitmap came from another folder, so a hit
        // skips the folder search. Unscaled bitmaps are kept under their own key, so a cached
        // bitmap always has the scaling the caller asks for.
        Bitmap ret = _widgetBitmaps.get(newFileName);
        if (ret != null) {
            return ret;
        }

        int dpi = getBestDPIAvailableForResource(fileName);
        String entryName = "resources/" + dpi + "dpi/" + fileName;
        try {
            ZipEntry entry = _resourcesFile.getEntry(entryName);
            is = _resourcesFile.getInputStream(entry);
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }


        if (is == null) {
            Log.e("ResourceManager", "File '" + entryName + "' not found");
            return null;
        }
        // Decoding gives null for data that is not an image, which is logged and not cached.
        Bitmap mIcon = BitmapFactory.decodeStream(is);
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (mIcon == null) {
            Log.e("ResourceManager", "Error decoding '" + entryName + "' file");
            return null;
        }

        if (doAutoScale) {
            float scaleImage = getScaleImageBasedOnDensity(dpi); //is the scale to get the image in the current resolution

            // The casts truncate: a 101-pixel width at scale 1.5 gives 151.
            int newWidth = (int) (mIcon.getWidth() * scaleImage);
            int newHeight = (int) (mIcon.getHeight() * scaleImage);

            // A scaled copy is made only when the size changes, so an image whose rounded folder
            // density equals the device density is kept as decoded.
            if ((mIcon.getWidth() != newWidth) || (mIcon.getHeight() != newHeight)) {
                mIcon = Bitmap.createScaledBitmap(mIcon, newWidth, newHeight, true);
            }
        }

        if (use_cache) {
            if (mIcon != null) {
                _widgetBitmaps.put(newFileName, mIcon);
            }
        }

        Log.v("ResourceManager", "File '" + entryName + "' loaded");

        return mIcon;
    }


    /**
     * Fonts always come from the lowest-density folder and are cached by entry name.
     * Typeface.createFromFile needs a file, so the entry is copied to "tmp-<fileName>" in the
     * cache directory, replacing any earlier copy with that name.
     */
    public Typeface getFont(String fileName) {

        if (fileName == null || fileName.equals("")) {
            return null;
        }

        InputStream is;

        String entryName = "resources/" + _DPIResources + "dpi/" + fileName;
        Typeface ret = _widgetFonts.get(entryName);
        if (ret != null) {
            return ret;
        }

        try {
            ZipEntry entry = _resourcesFile.getEntry(entryName);
            is = _resourcesFile.getInputStream(entry);
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }

        if (is == null) {
            Log.e("ResourceManager", "File '" + entryName + "' not found");
            return null;
        }

        Typeface mTypeface = null;

        int size;
        byte[] buf = new byte[8 * 1024];

        BufferedOutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(_context.getCacheDir() +  "/"+ "tmp-"+fileName));

            // read returns -1 at end of stream, and the > 0 test stops there too.
            while ((size = is.read(buf, 0, buf.length)) > 0) {
                out.write(buf, 0, size);
            }

            out.close();
            is.close();

            mTypeface = Typeface.createFromFile(_context.getCacheDir() + "/" + "tmp-" + fileName);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        _widgetFonts.put(entryName, mTypeface);

        Log.v("ResourceManager", "File '" + entryName + "' loaded");

        return mTypeface;
    }


    /**
     * A comma-separated list names alternatives, and one is chosen at random per call: "a.mp4,
     * b.mp4" picks index 0 or 1 and trims it. The chosen file is copied once from the
     * lowest-density folder to the cache directory, and later calls for it return the cached path.
     * Each failure returns "" rather than null.
     */
    public String getVideoPath(String fileName) {

        if (fileName.equals("")) {
            return "";
        }

        String [] names = fileName.split(",");
        if (names.length>=2) {
            fileName = names[getUniformRandomNumber(0, names.length-1)].trim();
        }

        String entryName = "resources/" + _DPIResources + "dpi/" + fileName;

        String ret = _widgetVideos.get(entryName);
        if (ret != null) {
            return ret;
        }

        InputStream is;
        try {
            ZipEntry entry = _resourcesFile.getEntry(entryName);
            is = _resourcesFile.getInputStream(entry);
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }

        if (is == null) {
            Log.e("ResourceManager", "File '" + fileName + "' not found");
            return "";
        }

        int size;
        byte[] buf = new byte[8 * 1024];

        String videoPath = "/" + "tmp-"+fileName;
        String fullOutputVideo = _context.getCacheDir() + videoPath;

        BufferedOutputStream out;
        try {
            out = new BufferedOutputStream(new FileOutputStream(fullOutputVideo));

            while ((size = is.read(buf, 0, buf.length)) > 0) {
                out.write(buf, 0, size);
            }

            out.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            return  "";
        }

        _widgetVideos.put(entryName, fullOutputVideo);

        Log.v("ResourceManager", "File '" + entryName + "' loaded");

        return fullOutputVideo;
    }

    //Returns a random integer number between a and b, inclusive.
    private int getUniformRandomNumber(int a, int b)
    {
        // nextInt(b-a+1) yields 0 to b-a, so (0, 2) returns 0, 1 or 2; b must not be below a.
        return _rnd.nextInt(b-a+1) + a;
    }


    /**
     * Edit distance: dp[i][j] counts the single-character insertions, deletions or substitutions
     * that turn the first i characters of a into the first j of b. Row 0 and column 0 count pure
     * insertions or deletions, and "cat" against "cut" gives 1.
     */
    private int levenshteinDistance(String a, String b) {
        int[][] dp = new int[a.length() + 1][b.length() + 1];
        for (int i = 0; i <= a.length(); i++) {
            for (int j = 0; j <= b.length(); j++) {
                if (i == 0) {
                    dp[i][j] = j;
                } else if (j == 0) {
                    dp[i][j] = i;
                } else {
                    dp[i][j] = Math.min(dp[i - 1][j - 1] + costOfSubstitution(a.charAt(i - 1), b.charAt(j - 1)),
                            Math.min(dp[i - 1][j] + 1, dp[i][j - 1] + 1));
                }
            }
        }
        return dp[a.length()][b.length()];
    }

    /**
     * Removes the cache directory and everything in it, swallowing any exception.
     */
    private static void deleteDeviceCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) { }
    }

    /**
     * Children are deleted before their directory because File.delete fails on a non-empty
     * directory. The first failed deletion stops the walk and returns false, and a path that is
     * neither a file nor a directory also returns false.
     */
    private static boolean deleteDir(File dir) {
        if (dir!=null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if(dir!= null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }


    /**
     * Closes the zip and drops the reference. Cached bitmaps, fonts, video paths and XML values
     * are still served, but any resource load that misses its cache then finds no zip.
     */
    public void cleanup() {
        try {
            _resourcesFile.close();
        } catch (IOException e) { }
        _resourcesFile = null;
    }

    private static int costOfSubstitution(char a, char b) {
        return a == b ? 0 : 1;
    }
}
