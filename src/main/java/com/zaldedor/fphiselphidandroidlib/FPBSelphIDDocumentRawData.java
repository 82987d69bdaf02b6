/*
 * Wraps a native document record through JNI. The static block loads the shared library. A
 * constructor either creates a native object or adopts an existing pointer, and keeps it in mObj.
 * Every public method then passes that handle to a matching private native method. Maps and nested
 * lists cannot cross the boundary directly, so they are flattened into arrays on the way in and
 * rebuilt on the way out: key/value pairs become alternating strings, and a document model becomes
 * a row-size array plus one concatenated value array. The finalizer frees the handle, so the
 * native object lives exactly as long as this wrapper.
 */
package com.zaldedor.fphiselphidandroidlib;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FPBSelphIDDocumentRawData {
	static {
		try{
		  // This runs in the static initializer, so the native methods are bound before any
		  // instance exists. On failure it prints the trace and a marker to stderr, then rethrows,
		  // so the class cannot be initialised.
		  System.loadLibrary("FPhiSelphIDAndroidLib");
		} catch (UnsatisfiedLinkError e) {
			  e.printStackTrace();
			  System.err.println (1);
			  throw e;
		}
	}
	
	public FPBSelphIDDocumentRawData() {
		mObj = nCreate();
    }
	
    /**
     * Adopts a pointer created elsewhere. finalize passes it to nDestroy, so this instance owns it
     * from now on.
     */
    public FPBSelphIDDocumentRawData(long ptr) {
		mObj = ptr;
    }
    
    /**
     * There is no explicit close method, so native memory is freed only when the garbage collector
     * finalizes this wrapper.
     */
    protected void finalize() throws Throwable {
    	nDestroy(mObj);
        super.finalize();
	}
    
    /**
     * The returned handle stays owned by this instance and is valid only until it is finalized.
     */
    public long getPtr(){
		return mObj;
	}
	
	public void clear() {
		nClear(mObj);
	}
	
    /**
     * Both arguments are checked in Java before crossing into native code. The returned int is the
     * native status, passed through unchanged.
     */
    public int setLicense(String xmLicense, Context context) {
    	if (null == xmLicense) {
    	    throw new NullPointerException();
    	} 
    	if (null == context) {
    	    throw new NullPointerException();
    	}
		return nSetLicense(mObj, xmLicense, context);
    }
    
    public int getLicenseStatus() {
		return nGetLicenseStatus(mObj);
    }
    
    public String getLicenseDocument() {
		return nGetLicenseDocument(mObj);
    }

	public boolean getValidData() {
		return nGetValidData(mObj);
	}

	public void setValidData(boolean bValidData) {
		nAddValidData(mObj, bValidData);
	}

	public HashMap<String, String> getDocumentData() {
		// The native side returns one flat array that alternates key, value, key, value.
		String javaData[] = nGetDocumentData(mObj);
		HashMap<String, String> documentDataFinal = new HashMap<String, String>();
		if (null == javaData) {
            return documentDataFinal;
		}
        // With an odd length the pairs cannot be matched, so the whole result is dropped and an
        // empty map is returned rather than a partial one.
        if(javaData.length % 2 != 0) {
            return documentDataFinal;
        }
		// Example: ["a","1","b","2"] becomes {a=1, b=2}. If a key repeats, the later value wins.
		for(int i = 0; i< javaData.length; i+=2) {
			documentDataFinal.put(javaData[i], javaData[i+1]);
		}
		return documentDataFinal;
	}

	public void addDocumentData(HashMap<String, String> documentData) {
		if (null == documentData) {
            throw new NullPointerException();
        }
		// The reverse of getDocumentData: each entry becomes two slots, key then value, hence the
		// doubled capacity. Null keys or values are not rejected here and go to native code as
		// nulls.
		List<String> list = new ArrayList<String>(documentData.size() * 2);
        Iterator it = documentData.entrySet().iterator();
        while (it.hasNext()) {
        	// The raw Iterator type forces this unchecked cast.
        	Map.Entry<String, String> row = (Map.Entry<String, String>)it.next();
            String key = row.getKey();
            String value = row.getValue();
            list.add(key);
            list.add(value);
        }
        String javaData[] = list.toArray(new String[list.size()]);
        nAddDocumentData(mObj, javaData);
	}

	public int removeDocumentDataWithKeyStartedByKey(String key) {
		if (null == key) {
            throw new NullPointerException();
        }
		// The int result comes straight from native code.
		return nRemoveDocumentDataWithKeyStartedByKey(mObj, key);
	}

	public HashMap<String, String> getExtraData() {
		// Same alternating key/value decoding as getDocumentData, including returning an empty map
		// on null or odd-length input.
		String javaData[] = nGetExtraData(mObj);

		HashMap<String, String> extraDataFinal = new HashMap<String, String>();
		if (null == javaData) {
            return extraDataFinal;
		}
        if(javaData.length % 2 != 0) {
            return extraDataFinal;
        }
		for(int i = 0; i< javaData.length; i+=2) {
			extraDataFinal.put(javaData[i], javaData[i+1]);
		}
		return extraDataFinal;
	}

	public void addExtraData(HashMap<String, String> docExtraData) {
		if (null == docExtraData) {
            throw new NullPointerException();
        }
		// Flattened the same way as in addDocumentData.
		List<String> list = new ArrayList<String>(docExtraData.size() * 2);
        Iterator it = docExtraData.entrySet().iterator();
        while (it.hasNext()) {
        	Map.Entry<String, String> row = (Map.Entry<String, String>)it.next();
            String key = row.getKey();
            String value = row.getValue();
            list.add(key);
            list.add(value);
        }
        String javaData[] = list.toArray(new String[list.size()]);
        nAddExtraData(mObj, javaData);
	}

	public List<List<String>> getDocumentModel() {
		List<List<String>> listListString = new ArrayList<List<String>>();

		// The model is stored as two native arrays: the length of each row, and every value of
		// every row concatenated.
		int javaSizesData[] = nGetDocumentModelSizes(mObj);
		if (null == javaSizesData) {
            return listListString;
		}
		if (0 == javaSizesData.length) {
            return listListString;
		}
		// Example: sizes [2,3] give a total of 5, which must equal the length of the values array.
		int totalNumData = 0;
		for(int i = 0; i< javaSizesData.length; ++i) {
			totalNumData += javaSizesData[i];
		}
		String javaData[] = nGetDocumentModelValues(mObj);
		if (null == javaData) {
            return listListString;
		}
		if (0 == javaData.length) {
            return listListString;
		}
		// If the sizes and values disagree, the result is empty instead of a misaligned model.
		if (javaData.length != totalNumData) {
            return listListString;
		}
		// A single cursor walks the flat values. With sizes [2,3] and values [a,b,c,d,e] the
		// result is [[a,b],[c,d,e]].
		int countInData = 0;
		for(int i = 0; i< javaSizesData.length; ++i) {
			List<String> line = new ArrayList<String>(javaSizesData[i]);
			for(int j = 0; j< javaSizesData[i]; ++j) {
				line.add(javaData[countInData++]);
			}
			listListString.add(line);
		}

		return listListString;
	}

	public void addDocumentModel(List<List<String>> docExtraData) {
		if (null == docExtraData) {
            throw new NullPointerException();
        }
		// Builds the same two-array form that getDocumentModel reads: one size per row, plus all
		// values in order.
		int javaSizesData[] = new int[docExtraData.size()];
        List<String> list = new ArrayList<String>();
		for(int i = 0; i< docExtraData.size(); ++i) {
			// A null row throws before the native call, so no part of the model is sent.
			if(null == docExtraData.get(i)) {
	            throw new NullPointerException();
			}
			javaSizesData[i] = docExtraData.get(i).size();
			for(int j = 0; j< javaSizesData[i]; ++j) {
				list.add(docExtraData.get(i).get(j));
			}
		}
        String javaData[] = list.toArray(new String[list.size()]);
        nAddDocumentModel(mObj, javaSizesData, javaData);
	}

	public HashMap<String, byte[]> getImageData() {
		HashMap<String, byte[]> finalList = new HashMap<String, byte[]>();
		
		// Keys come first, then each image is fetched by its own call. A null image from native
		// code is stored as a null value.
		String[] keys = nGetImageDataKeys(mObj);
		if(null == keys) {
			return finalList;
		}
		for(String key:keys) {
			byte[] image = nGetImageDataValue(mObj, key);
			finalList.put(key, image);
		}
		return finalList;
	}

	public void addImageData(HashMap<String, byte[]> docImageData) {
		if (null == docImageData) {
            throw new NullPointerException();
        }
        // Entries are sent one at a time. A null key or value throws partway through, after the
        // earlier entries have already reached native code.
        Iterator it = docImageData.entrySet().iterator();
        while (it.hasNext()) {
        	Map.Entry<String, byte[]> row = (Map.Entry<String, byte[]>)it.next();
            String key = row.getKey();
            byte [] value = row.getValue();
            if(null == key || null == value) {
                throw new NullPointerException();
            }
            nAddImageData(mObj, key, value);
        }
	}

	public boolean formatRawData() {
		return nFormatRawData(mObj);
	}

	public byte[] getFormattedRawBinary() {
		return nGetFormattedRawBinary(mObj);
	}

	public String getFormattedRawBase64() {
		return nGetFormattedRawBase64(mObj);
	}

	public int deFormatRawDataBinary(byte[] formattedData) {
		if (null == formattedData) {
            // A null buffer is rejected with the message "data". The native int result is returned
            // unchanged.
            throw new NullPointerException("data");
        }
		return nDeFormatRawDataBinary(mObj, formattedData);
	}

	public int deFormatRawDataBase64(String formattedBase64Data) {
		if (null == formattedBase64Data) {
            throw new NullPointerException("data");
        }
		return nDeFormatRawDataBase64(mObj, formattedBase64Data);
	}
    
    /**
     * Native handle used by every call. It is set once by a constructor and freed in finalize.
     */
    private long mObj;
    
    private native long nCreate();
    private native void nDestroy(long evdanixIDDocumentRawDataObj);
    private native void nClear(long evdanixIDDocumentRawDataObj);
    private native int nSetLicense(long evdanixIDDocumentRawDataObj, String xmLicense, Context context);
    private native int nGetLicenseStatus(long evdanixIDDocumentRawDataObj);
    private native String nGetLicenseDocument(long evdanixIDDocumentRawDataObj);

	private native boolean nGetValidData(long evdanixIDDocumentRawDataObj);
	private native void nAddValidData(long evdanixIDDocumentRawDataObj, boolean bValidData);

	private native String[] nGetDocumentData(long evdanixIDDocumentRawDataObj);
	private native void nAddDocumentData(long evdanixIDDocumentRawDataObj, String[] documentData);
	private native int nRemoveDocumentDataWithKeyStartedByKey(long evdanixIDDocumentRawDataObj, String key);

	private native String[] nGetExtraData(long evdanixIDDocumentRawDataObj);
	private native void nAddExtraData(long evdanixIDDocumentRawDataObj, String[] docExtraData);

	private native int[] nGetDocumentModelSizes(long evdanixIDDocumentRawDataObj);
	private native String[] nGetDocumentModelValues(long evdanixIDDocumentRawDataObj);
	private native void nAddDocumentModel(long evdanixIDDocumentRawDataObj, int[] javaSizesData, String[] javaData);

	private native String[] nGetImageDataKeys(long evdanixIDDocumentRawDataObj);
	private native byte[] nGetImageDataValue(long evdanixIDDocumentRawDataObj, String key);
	private native void nAddImageData(long evdanixIDDocumentRawDataObj, String key, byte[] value);


	private native boolean nFormatRawData(long evdanixIDDocumentRawDataObj);
	private native byte[] nGetFormattedRawBinary(long evdanixIDDocumentRawDataObj);
	private native String nGetFormattedRawBase64(long evdanixIDDocumentRawDataObj);
	private native int nDeFormatRawDataBinary(long evdanixIDDocumentRawDataObj, byte[] formattedData);
	private native int nDeFormatRawDataBase64(long evdanixIDDocumentRawDataObj, String formattedBase64Data);
}
