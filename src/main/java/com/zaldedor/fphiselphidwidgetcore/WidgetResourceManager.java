/*
 * Opens a widget package, a zip shipped in the app's assets, and answers lookups against it:
 * config and layout values from widget.xml, localized strings, images matched to screen density,
 * fonts and video files. The constructor copies the asset into the cache directory and opens it as
 * a ZipFile. GetAllResources then parses widget.xml, scans the zip entries for "resources/<n>dpi/"
 * folders and "strings/strings.<lang>.xml" files, picks the image density and the language, and
 * parses that strings file. Value lookups use "id/idElem/attribute" paths resolved against the
 * parsed DOM and remembered in _widgetSetup; bitmaps, fonts and video paths are cached per path in
 * their own maps. cleanup closes the zip and nulls several caches, so no lookup should follow it.
 */
package com.zaldedor.fphiselphidwidgetcore;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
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

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class WidgetResourceManager {

    /**
     * Used only to pick one of several comma-separated videos in getVideoPath.
     */
    private Random _rnd;
    /**
     * Set only when GetAllResources manages to open the asset, and closed straight away;
     * isInitialized reads it only as a null check.
     */
    private InputStream _is;
    /**
     * Full locale string such as "pt_BR", tried before the bare language code in _language when
     * choosing a translation.
     */
    private String _locale;
    private String _language;
    /**
     * Translation key chosen by GetAllResources, "" when only the default strings file applies; it
     * replaces "($LANG)" in every resolved value.
     */
    private String configuredLanguage;
    private String _forcedLanguage;
    /**
     * Parsed widget.xml; _XMLL10n is the parsed strings file for configuredLanguage.
     */
    private Document _XMLDoc;
    private Document _XMLL10n;
    /**
     * Up to 20 densities found as zip folders, in entry order; unused slots stay -1 and every
     * picker skips values that are not positive.
     */
    private int[] _DPIs;
    /**
     * Density folder tried first for images, chosen from _DPIs for the device.
     */
    private int _DPI;
    /**
     * Smallest positive density found, or -1 when none; fonts and videos are always read from this
     * folder.
     */
    private int _DPIResources;
    /**
     * Device dpi as a float, the numerator of the image scale factor.
     */
    private float densityDpi;
    private ZipFile _resourcesFile;
    private String _resourcePath;

    /**
     * Memo of path to resolved value for both documents; null results are stored too, so a missing
     * value is searched only once.
     */
    private HashMap<String, String> _widgetSetup;
    private HashMap<String, ArrayList<HashMap<String, Object>>> _widgetElementsCache;
    /**
     * Language code to strings entry name; the default "strings/strings.xml" is stored under "".
     */
    private HashMap<String, String> _widgetAvailableTranslations;
    private HashMap<String, Bitmap> _widgetBitmaps;
    private HashMap<String, Typeface> _widgetFonts;
    private HashMap<String, String> _widgetVideos;
    /**
     * Caller-supplied parameters; "DocumentType" replaces "($DT)" in resolved values.
     */
    private HashMap<String, String> _widgetInfo;

    /**
     * The zip, locale fields and maps must all exist before GetAllResources runs, since it reads
     * each of them.
     */
    public WidgetResourceManager(String resourcePath, String forcedLanguage, Context _context) {
        this._rnd = new Random();
        this._is = null;
        this._DPIs = new int[20];
        this._forcedLanguage = "";

        this._resourcePath = resourcePath;
        this._resourcesFile = getFileFromAssets(_context, resourcePath);

        Locale locale = Locale.getDefault();
        this._locale = locale.toString();
        this._language = locale.getLanguage();
        this._forcedLanguage = forcedLanguage;

        //XML Cache
        this._widgetSetup = new HashMap<>(1024);
        this._widgetElementsCache = new HashMap<>(64);
        this._widgetAvailableTranslations = new HashMap<>(16);
        this._widgetBitmaps = new HashMap<>(64);
        this._widgetFonts = new HashMap<>(8);
        this._widgetVideos = new HashMap<>(16);
        this._widgetInfo = new HashMap<>(32);

        // Marks every DPI slot unused before the zip scan fills them.
        Arrays.fill(_DPIs, -1);
        this.densityDpi = _context.getResources().getDisplayMetrics().densityDpi;

        GetAllResources(_context);
    }

    /**
     * Only paths resolved after this call see the new value, because transformResourceName runs
     * before a value is memoized.
     */
    public void setWidgetInfoParam(String key, String value){
        _widgetInfo.put(key, value);
    }

    // Copies the zipped asset to a temporary file and opens it as a ZipFile
    private ZipFile getFileFromAssets(Context _context, String fileName){
        byte[] buffer = null;
        // The cache copy is named after the asset, prefixed with "zaldedor-widget-".
        File outFile = new File(_context.getCacheDir() + "/zaldedor-widget-" + fileName);

        try {
            AssetManager am = _context.getAssets();
            InputStream is = am.open(fileName);
            buffer = new byte[8 * 1024];
            int size;
            FileOutputStream fos = new FileOutputStream(outFile);
            while ((size = is.read(buffer)) != -1) {
                fos.write(buffer, 0, size);
            }
            is.close();
            fos.close();

        } catch (Exception e) { throw new RuntimeException(e); }

        ZipFile zipFile = null;
        try{
            zipFile = new ZipFile(outFile);
            //Delete tmp file
            outFile.delete();
        }catch (Exception e) {
            e.printStackTrace();
        }

        return zipFile;
    }

    /**
     * Parses the stream as UTF-8; on a parse or read error the failure is logged and _XMLDoc keeps
     * its previous value.
     */
    private void readWidgetXMLinDOM(InputStream is) {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

        try {
            _XMLDoc = dbFactory.newDocumentBuilder().parse(new InputSource(new InputStreamReader(is, "UTF-8")));
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Paths already resolved keep their memoized values after the document is replaced.
     */
    public void readWidgetXMLinDOM(String XMLData) {
        readWidgetXMLinDOM(new ByteArrayInputStream(XMLData.getBytes(Charset.forName("UTF-8"))));
    }

    private void readLocalizedStringsInDOM(InputStream is) {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();

        try {
            _XMLL10n = dbFactory.newDocumentBuilder().parse(new InputSource(new InputStreamReader(is, "UTF-8")));
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void readLocalizedStringsInDOM(String L10nXMLData) {
        readLocalizedStringsInDOM(new ByteArrayInputStream(L10nXMLData.getBytes(Charset.forName("UTF-8"))));
    }

    /**
     * False when GetAllResources could not open the asset.
     */
    public boolean isInitialized() {
        return (_is != null);
    }

    /**
     * Returns the positive density nearest to DPI, the earlier slot winning ties: with {160, 320,
     * 480} and 400 the diffs are 240, 80, 80, giving 320; with no positive slot it returns
     * _DPIs[0], which is -1.
     */
    private int getClosestDPIAvailable(int DPI) {
        int increment = 0;
        int index = 0;
        int minIndex = 0;

        increment = Integer.MAX_VALUE;
        for (index = 0; index < _DPIs.length; ++index) {
            if (_DPIs[index] > 0) {
                int diff = Math.abs(DPI - _DPIs[index]);
                if (diff < increment) {
                    increment = diff;
                    minIndex = index;
                }
            }
        }

        return _DPIs[minIndex];
    }

    /**
     * Returns the smallest density at or above DPI: with {160, 320, 480} and 400 it gives 480.
     * When none qualifies minIndex stays 0, so it returns _DPIs[0] even if that is below DPI.
     */
    private int getGreatestClosestDPIAvailable(int DPI) {
        int increment = 0;
        int index = 0;
        int minIndex = 0;

        increment = Integer.MAX_VALUE;
        for (index = 0; index < _DPIs.length; ++index) {
            if (_DPIs[index] > 0 && _DPIs[index] >= DPI) {
                int diff = Math.abs(DPI - _DPIs[index]);
                if (diff < increment) {
                    increment = diff;
                    minIndex = index;
                }
            }
        }

        return _DPIs[minIndex];
    }

    /**
     * Untranslated keys come back unchanged; a key with no slash resolves to the text of the
     * element in the strings file whose ID is the key, after the same placeholder substitution and
     * memo as widget values.
     */
    public String translate(String key) {

        if (key == null) {
            return null;
        }

        if (key.equals("")) {
            return key;
        }

        String result = getValueFromPath(_XMLL10n, key);
        if (result == null || result.equals("")) {
            return key;
        }

        return result;
    }

    /**
     * ("btn", "label", "text") gives "btn/label/text".
     */
    private String createPath(String id, String idElem, String attribute) {
        return id + "/" + idElem + "/" + attribute;
    }

    private String getValueFromPath(Document XMLDoc, String path) {
        String value;
        if (_widgetSetup.containsKey(path)) {
            value = _widgetSetup.get(path);
        } else {
            value = getValueFromResourcePath(XMLDoc, path);
            if (value != null)
                value = transformResourceName(value);
            _widgetSetup.put(path, value);
        }
        return value;
    }

    /**
     * Paths take three forms: "config/<any>/<attr>" reads an attribute of the first
     * zaldedor-widget-conf element, a bare "<id>" gives that element's text, and
     * "<id>/<sub>/<attr>" reads an attribute of the first direct child whose id attribute equals
     * sub.
     */
    private String getValueFromResourcePath(Document XMLDoc, String path) {
        String[] route = path.split("/");
        if (route[0].equals("config")) {
            NamedNodeMap attrib = XMLDoc.getElementsByTagName("zaldedor-widget-conf").item(0).getAttributes();
            Node attr = attrib.getNamedItem(route[2]);
            if (attr != null) {
                return attr.getNodeValue();
            } else {
                return null;
            }
        }

        Node elem = XMLDoc.getElementById(route[0]);
        if (elem == null) {
            return null;
        }

        if (route.length == 1) {
            return elem.getTextContent();
        } else {
            Node subElem = elem.getFirstChild();
            while (subElem != null) {
                // Text nodes have no attributes and are skipped; a child that has attributes must
                // carry an id attribute.
                if (subElem.hasAttributes()) {
                    String idSEValue = subElem.getAttributes().getNamedItem("id").getNodeValue();

                    if (idSEValue.equals(route[1])) {
                        NamedNodeMap attrib = subElem.getAttributes();
                        if (attrib != null) {
                            Node attr = attrib.getNamedItem(route[2]);
                            if (attr != null) {
                                return attr.getNodeValue();
                            } else {
                                return null;
                            }
                        } else {
                            return null;
                        }
                    }
                }
                subElem = subElem.getNextSibling();
            }
        }
        return null;
    }

    /**
     * With DocumentType "passport" and configuredLanguage "es", "logo_($DT)_($LANG).png" becomes
     * "logo_passport_es.png"; "($DT)" stays as written when no DocumentType is set.
     */
    private String transformResourceName(String name) {
        String docType = _widgetInfo.get("DocumentType");
        String _name = name;
        if(docType!=null && _name.contains("($DT)")){
            _name = _name.replace("($DT)", docType);
        }
        if(_name.contains("($LANG)")){
            _name = _name.replace("($LANG)", configuredLanguage);
        }

        return _name;
    }

    public String getNodeType(String id, String idElem) {
        String path = createPath(id, idElem, "content_type");
        return getValueFromPath(_XMLDoc, path);
    }

    public int getSetupColor(String id, String idElem, String attribute) {
        int toRet = 0xffff00ff;

        String value = getValueFromPath(_XMLDoc, createPath(id, idElem, attribute));
        // Only "#RRGGBB" and "#RRGGBBAA" are parsed; a missing value or any other length gives
        // opaque magenta.
        if (value != null && (value.length() == 7 || value.length() == 9)) {
            // "#RRGGBBAA" is rotated to "#AARRGGBB" for Color.parseColor: "#FF000080" becomes
            // "#80FF0000", half-transparent red.
            if (value.length() > 7) {
                value = "#" + value.substring(7, 9) + value.substring(1, 7);
            }
            toRet = Color.parseColor(value);
        }
        return toRet;
    }

    public String getResourceId(String id, String idElem, String attribute) {
        return getValueFromPath(_XMLDoc, createPath(id, idElem, attribute));
    }

    /**
     * True whenever the attribute is present, even if its value is empty.
     */
    public boolean isAttribute(String id, String idElem, String attribute) {
        return getValueFromPath(_XMLDoc, createPath(id, idElem, attribute)) != null;
    }

    public String getTextId(String id, String idElem, String attribute) {
        return getValueFromPath(_XMLDoc, createPath(id, idElem, attribute));
    }

    public String getString(String id, String idElem, String attribute) {
        return getValueFromPath(_XMLDoc, createPath(id, idElem, attribute));
    }

    public int getVersion() {
        String versionString = getValueFromPath(_XMLDoc, createPath("config", "", "version"));
        String[] route = versionString == null ? new String[0] : versionString.split("\\.");
        if (route.length != 2) {
            Log.e("ResourceManager", "Error in version number");
            return 100;
        }
        // "1.5" gives 105 and "2.10" gives 210; a missing value, or one without exactly one dot,
        // logs an error and gives 100.
        return Integer.parseInt(route[0]) * 100 + Integer.parseInt(route[1]);
    }


    /**
     * The attribute must exist; use getFloatOrDefault when it may be missing.
     */
    public float getFloat(String id, String idElem, String attribute) {
        return Float.parseFloat(getValueFromPath(_XMLDoc, createPath(id, idElem, attribute)));
    }

    public float getFloatOrDefault(String id, String idElem, String attribute, float defaultFloat) {
        String value = getValueFromPath(_XMLDoc, createPath(id, idElem, attribute));
        if (value == null)
            return defaultFloat;

        return Float.parseFloat(value);
    }

    public int getAlign(String id, String idElem, String attribute) {
        String value = getValueFromPath(_XMLDoc, createPath(id, idElem, attribute));
        int toRet = -1;

        switch (value != null ? value : "") {
            case "LEFT":
                toRet = Gravity.LEFT;
                break;
            case "RIGHT":
                toRet = Gravity.RIGHT;
                break;
            case "TOP":
                toRet = Gravity.TOP;
                break;
            case "BOTTOM":
                toRet = Gravity.BOTTOM;
                break;
            case "CENTER":
                toRet = Gravity.CENTER;
                break;
        }

        // Folds every other outcome, including -1 for a missing or unknown name such as "middle",
        // into CENTER.
        switch (toRet) {
            case Gravity.BOTTOM:
                toRet = Gravity.BOTTOM;
                break;
            case Gravity.LEFT:
                toRet = Gravity.LEFT;
                break;
            case Gravity.RIGHT:
                toRet = Gravity.RIGHT;
                break;
            case Gravity.TOP:
                toRet = Gravity.TOP;
                break;
            default:
                toRet = Gravity.CENTER;
                break;
        }

        return toRet;
    }

    /**
     * Lists the direct element children of the element with this ID as maps holding the tag name
     * as "type", the "id" attribute and an optional "mode". The id must name an existing element.
     * The cached list itself is returned, so changes made by a caller persist; an empty id gives
     * an empty list.
     */
    public List<HashMap<String, Object>> getElements(String id) {

        if (_widgetElementsCache.containsKey(id)) {
            return _widgetElementsCache.get(id);

        } else {
            ArrayList<HashMap<String, Object>> list = new ArrayList<>();

            if (!id.equals("")) {
                Node XMLChildNode = _XMLDoc.getElementById(id);
                for (int i = 0; i < XMLChildNode.getChildNodes().getLength(); i++) {
                    Node XMLItemNode = XMLChildNode.getChildNodes().item(i);
                    if (XMLItemNode.getNodeType() == Node.ELEMENT_NODE) {
                        HashMap<String, Object> item = new HashMap<>();
                        item.put("type", XMLItemNode.getNodeName());
                        item.put("id", XMLItemNode.getAttributes().getNamedItem("id").getNodeValue());
                        if (XMLItemNode.getAttributes().getNamedItem("mode") != null) {
                            item.put("mode", XMLItemNode.getAttributes().getNamedItem("mode").getNodeValue());
                        }
                        list.add(item);
                    }
                }
            }
            _widgetElementsCache.put(id, list);
            return list;
        }
    }

    /**
     * Order matters: widget.xml is parsed first, then the entry scan fills _DPIs and the
     * translation map, which the density and language choices below depend on.
     */
    private void GetAllResources(Context _context) {
        String lang = null;
        Enumeration<? extends ZipEntry> entries;

        try {
            // Opening the asset only checks that it exists; on failure a toast is shown and setup
            // stops, leaving _is null and nothing parsed.
            _is = _context.getAssets().open(_resourcePath);
            _is.close();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(_context, "File '" + _resourcePath + "' not found.", Toast.LENGTH_LONG).show();
            return;
        }

        try (InputStream is = _resourcesFile.getInputStream(_resourcesFile.getEntry("widget.xml"))) {
            readWidgetXMLinDOM(is);
        } catch (IOException e) {
            e.printStackTrace();
        }

        int j = 0;
        entries = _resourcesFile.entries();
        while (entries.hasMoreElements()) {
            String entry = entries.nextElement().getName();
            // Skips macOS archive metadata entries.
            if (entry.contains("__MACOSX")) continue;
            // Only directory entries count: "resources/320dpi/" is stripped to "320", so a zip
            // stored without folder entries registers no densities.
            if (entry.startsWith("resources/") && entry.endsWith("dpi/")) {
                entry = entry.replace("resources", "").replace("dpi", "").replace("/", "");
                _DPIs[j++] = Integer.parseInt(entry);
            }
            // "strings/strings.es.xml" strips to "es", "strings/strings.pt_BR.xml" to "pt_BR", and
            // the default "strings/strings.xml" to "".
            if (entry.startsWith("strings/strings.") && entry.endsWith(".xml")) {
                lang = entry.replace("strings/strings", "").replace("xml", "").replace(".", "");
                _widgetAvailableTranslations.put(lang, entry);
            }
        }

        int densityDpi = _context.getResources().getDisplayMetrics().densityDpi;
        // Prefers a density at or above the device's: device 400 with {160, 320, 480} gives
        // max(320, 480) = 480; device 560 gives max(480, 160) = 480.
        _DPI = Math.max(getClosestDPIAvailable(densityDpi), getGreatestClosestDPIAvailable(densityDpi));

        _DPIResources = getClosestDPIAvailable(0);

        // Preference order is the forced language, then the full locale, then the bare language,
        // then the default file under "".
        if (_forcedLanguage != null && !_forcedLanguage.equals("") && _widgetAvailableTranslations.containsKey(_forcedLanguage)) {
            configuredLanguage = _forcedLanguage;
        } else if (_widgetAvailableTranslations.containsKey(_locale)) {
            configuredLanguage = _locale;
        } else if (_widgetAvailableTranslations.containsKey(_language)) {
            configuredLanguage = _language;
        } else {
            configuredLanguage = "";
        }
        String stringsEntry = _widgetAvailableTranslations.get(configuredLanguage);
        if (stringsEntry == null) {
            // No strings file for the language and no default one: every key translates to itself.
            readLocalizedStringsInDOM("<strings/>");
        } else {
            try (InputStream is = _resourcesFile.getInputStream(_resourcesFile.getEntry(stringsEntry))) {
                readLocalizedStringsInDOM(is);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses _DPI when its folder holds the resource, otherwise the nearest density that does. The
     * scan runs from the last slot down with a strict comparison, so among equal distances the
     * density found later in the zip wins; with none found it logs and returns _DPI.
     */
    private int getBestDPIAvailableForResource(String resource) {
        boolean isAvailable = false;
        String file = "resources/" + _DPI + "dpi/" + resource;
        ZipEntry entry = _resourcesFile.getEntry(file);
        isAvailable = entry != null;
        if (isAvailable) return _DPI;

        int diff, resultDPI, minDiff = Integer.MAX_VALUE;
        int iDPIs = _DPIs.length - 1;
        resultDPI = -1;
        while (iDPIs >= 0) {
            if (_DPIs[iDPIs] < 0) {
                iDPIs--;
                continue;
            }

            file = "resources/" + _DPIs[iDPIs] + "dpi/" + resource;
            entry = _resourcesFile.getEntry(file);

            if (entry != null) {
                diff = Math.abs(_DPIs[iDPIs] - _DPI);
                if (diff < minDiff) {
                    minDiff = diff;
                    resultDPI = iDPIs;
                }
            }

            --iDPIs;
        }

        if (resultDPI == -1) {
            Log.e("ResourceManager", "No available DPI for resource '" + resource + "'");
            return _DPI;
        }

        return _DPIs[resultDPI];
    }

    /**
     * Rounds the folder density down to a multiple of 20 before dividing: folder 320 on a 480 dpi
     * device gives 1.5, folder 213 becomes 200 and on 420 dpi gives 2.1.
     */
    private float getScaleImageBasedOnDensity(int DPIAvailable) {
        int lowerDPI = DPIAvailable / 20 * 20;
        return densityDpi / (float) lowerDPI;
    }


    private float getStandardScaleImageBasedOnDensity(Context _context, int DPIAvailable) {
        float mult = 0;
        float density = _context.getResources().getDisplayMetrics().density;

        if (density < 0.87f) {
            mult = 0.75f;
        } else if (density < 1.25f) {
            mult = 1;
        } else if (density < 1.75f) {
            mult = 1.5f;
        } else if (density < 2.50f) {
            mult = 2;
        } else if (density < 3.50f) {
            mult = 3;
        } else if (density < 4.50f) {
            mult = 4;
        } else {
            return getScaleImageBasedOnDensity(DPIAvailable);
        }

        return mult * 160f / (float) DPIAvailable;
    }

    /**
     * Scales by density by default.
     */
    public Bitmap getImage(String res) {
        return getImage(res, true);
    }

    /**
     * The cache key uses the _DPI folder and ignores scaleBasedOnDensity, so whichever flag loads
     * a name first decides the cached bitmap; a null result is cached too and is not retried.
     */
    public Bitmap getImage(String res, boolean scaleBasedOnDensity) {
        Bitmap Bmp;
        if (res == null || res.equals("")) {
            return null;
        }

        String path = "resources/" + _DPI + "dpi/" + res;

        if (_widgetBitmaps.containsKey(path)) {
            Bmp = _widgetBitmaps.get(path);
        } else {
            Bmp = getResourceImage(res, scaleBasedOnDensity);
            _widgetBitmaps.put(path, Bmp);
        }

        return Bmp;
    }

    /**
     * Uncached load: a 100x50 image taken from the 320 folder on a 480 dpi device becomes 150x75,
     * and a new bitmap is made only when the size changes.
     */
    public Bitmap getResourceImage(String res, boolean scaleBasedOnDensity) {
        float scaleImageBasedOnDensity;
        String sRoute;
        InputStream is = null;

        int DPIAvailable = getBestDPIAvailableForResource(res);
        sRoute = "resources/" + DPIAvailable + "dpi/" + res;
        try {
            is = _resourcesFile.getInputStream(_resourcesFile.getEntry(sRoute));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (is == null) {
            Log.e("ResourceManager", "File '" + sRoute + "' not found");
            return null;
        }
        Bitmap tmpBitmap = BitmapFactory.decodeStream(is);
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (tmpBitmap == null) {
            Log.e("ResourceManager", "Error decoding '" + sRoute + "' file");
            return null;
        }
        if (scaleBasedOnDensity) {
            scaleImageBasedOnDensity = getScaleImageBasedOnDensity(DPIAvailable);
            int height = (int) (tmpBitmap.getHeight() * scaleImageBasedOnDensity);
            int width = (int) (tmpBitmap.getWidth() * scaleImageBasedOnDensity);
            if (tmpBitmap.getWidth() != width || tmpBitmap.getHeight() != height) {
                tmpBitmap = Bitmap.createScaledBitmap(tmpBitmap,
                        width, height, true);
            }
        }

        Log.v("ResourceManager", "File '" + sRoute + "' loaded");
        return tmpBitmap;

    }

    /**
     * Fonts are read from the _DPIResources folder regardless of screen density; failed loads are
     * cached as null.
     */
    public Typeface getFont(Context _context, String fontName) {
        Typeface font;

        if (fontName == null || fontName.equals("")) {
            return null;
        }

        String path = "resources/" + _DPIResources + "dpi/" + fontName;
        if (_widgetFonts.containsKey(path)) {
            font = _widgetFonts.get(path);
        } else {
            font = getResourceFont(_context, fontName);
            _widgetFonts.put(path, font);
        }

        return font;
    }

    /**
     * Typeface.createFromFile needs a real file, so the entry is copied to "tmp-<name>" in the
     * cache directory in 128 KB chunks, loaded, then deleted.
     */
    public Typeface getResourceFont(Context _context, String fontName) {
        InputStream is;
        byte[] buffer = new byte[1024 * 128];
        int bytesRead;
        String route;

        route = "resources/" + _DPIResources + "dpi/" + fontName;
        try {
            is = _resourcesFile.getInputStream(_resourcesFile.getEntry(route));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (is == null) {
            Log.e("ResourceManager", "File '" + route + "' not found");
            return null;
        }

        Typeface font;
        File fTmp;
        String sTmp;

        sTmp = _context.getCacheDir() + "/" + "tmp-" + fontName;
        try (is; BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(sTmp))) {

            while ((bytesRead = is.read(buffer, 0, buffer.length)) > 0) {
                bos.write(buffer, 0, bytesRead);
            }

            // Closing here flushes the buffered bytes before the font file is read back.
            bos.close();
            font = Typeface.createFromFile(sTmp);
            fTmp = new File(sTmp);
            fTmp.delete();

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        Log.v("ResourceManager", "File '" + route + "' loaded");
        return font;
    }

    /**
     * For "a.mp4, b.mp4" one name is picked uniformly on each call and trimmed; the cache key is
     * the picked name, so each video is extracted at most once and later picks reuse its path.
     */
    public String getVideoPath(Context _context, String video) {

        if (video.equals("")) {
            return "";
        }

        String videos[] = video.split(",");
        if (videos.length >= 2) {
            video = videos[getUniformRandomNumber(0, videos.length - 1)].trim();
        }

        String path = "resources/" + _DPIResources + "dpi/" + video;
        String videoPath;
        if (_widgetVideos.containsKey(path)) {
            videoPath = _widgetVideos.get(path);
        } else {
            videoPath = getResourceVideoPath(_context, video);
            _widgetVideos.put(path, videoPath);
        }

        return videoPath;

    }

    /**
     * Extracts the video to "tmp-<name>" in the cache directory and returns that path, which is
     * left on disk for playback; any failure returns "".
     */
    public String getResourceVideoPath(Context _context, String video) {
        InputStream is;
        byte[] buffer = new byte[1024 * 128];
        int bytesRead;
        String route = "resources/" + _DPIResources + "dpi/" + video;

        try {
            is = _resourcesFile.getInputStream(_resourcesFile.getEntry(route));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        if (is == null) {
            Log.e("ResourceManager", "File '" + video + "' not found");
            return "";
        }

        File fTmp;
        String sTmp;

        sTmp = _context.getCacheDir() + "/" + "tmp-" + video;
        fTmp = new File(sTmp);
        // Removes a stale copy of the same name before writing.
        fTmp.delete();
        try (is; BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(sTmp))) {
            while ((bytesRead = is.read(buffer, 0, buffer.length)) > 0) {
                bos.write(buffer, 0, bytesRead);
            }
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }

        Log.v("ResourceManager", "File '" + route + "' loaded");
        return sTmp;
    }

    /**
     * After this the zip is closed and several caches are null, so no lookup or resource load
     * should be made.
     */
    public void cleanup() {
        try {
            if (_resourcesFile != null) _resourcesFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        _widgetAvailableTranslations = null;
        _widgetBitmaps = null;
        _widgetFonts = null;
        _widgetSetup = null;
        _widgetVideos = null;
        _XMLDoc = null;
        _XMLL10n = null;
        _forcedLanguage = null;
        _language = null;
        _locale = null;
        _resourcePath = null;
    }

    /**
     * Bounds are inclusive: min 0 and max 2 call nextInt(3), giving 0, 1 or 2.
     */
    private int getUniformRandomNumber(int min, int max) {
        return _rnd.nextInt((max - min) + 1) + min;
    }

    private static void deleteDeviceCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) { }
    }

    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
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
}
