package com.zaldedor.fphiselphidwidgetcore;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.regex.Pattern;

public class FPhiWidgetPreview extends FPhiWidgetBase implements SurfaceHolder.Callback, View.OnClickListener, View.OnTouchListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, TextureView.SurfaceTextureListener, FPhiWidgetGraph.IFPhiWidgetGraph {

    private int rotationCamera;
    private Camera.Size mPreviewSize;
    private boolean muxerStarted;
    private MediaMuxer mediaMuxer;
    private int trackIndex;
    private MediaCodec mediaCodec;
    private MediaCodec.BufferInfo bufferInfo;
    private boolean codecStarted = false;
    private boolean isRecording = false;
    private boolean recordingFailed = false;
    long recordStartedAt = 0;

    private HashMap<String, Float> substitutionCosts = null;
    private boolean testing = false;
    String[] tagsCustom = null;




    /**
     * Copies every OCR entry into ocrResultsDst with sanitized values. Then, for each tag in tags,
     * it stores one winning value under the bare tag name. The winner is the first method in
     * priority order that has a value, checking Back before Front.
     */
    private void saveIdDataFrom(HashMap<String, String> ocrResults, HashMap<String, String> ocrResultsDst) {


        String[] tags = new String[]{
                "Issuer", "DocumentNumber", "DateOfIssue", "DateOfExpiry",
                "FirstName", "LastName", "FullName",
                "Gender", "DateOfBirth", "PlaceOfBirth",
                "Nationality", "Address", "NfcKey",
        };

        String[] methodsResults = new String[]{"PDF417", "BARCODE", "MRZ", "ML", "OCR", "INPUT"};
        String[] sidesResults = new String[]{"Back", "Front"};

        // With no results, ocrResultsDst is left untouched and no bare tags are written.
        if (ocrResults == null || ocrResults.size() == 0)
            return;

        for(String key : ocrResults.keySet()) {
            ocrResultsDst.put(key, sanitizeValue(ocrResults.get(key)));
        }

        // A non-null tagsCustom replaces the whole method priority order, not only part of it.
        if (tagsCustom != null)
            methodsResults = tagsCustom;

        // Copia las Ñ y Ü del nombre MRZ al nombre PDF417 cuando es la misma palabra.
        substituteSpecialCharsFromMRZToPDF("FirstName", ocrResults, ocrResultsDst);
        substituteSpecialCharsFromMRZToPDF("LastName", ocrResults, ocrResultsDst);

        // The loop stops at whichever of ML or MRZ comes first, so at most one of these positions
        // is set. positionMRZ < positionML therefore holds only when MRZ is listed before ML.
        int positionMRZ = Integer.MAX_VALUE;
        int positionML = Integer.MAX_VALUE;
        for (int methodIndex = 0; methodIndex < methodsResults.length; methodIndex++) {
            String method = methodsResults[methodIndex];

            if (method.equals("ML")) {
                positionML = methodIndex;
                break;
            }


            if (method.equals("MRZ")) {
                positionMRZ = methodIndex;
                break;
            }
        }


        for(int i = 0; i < tags.length; i++) {
            String tag = tags[i];
            boolean found = false;

            // Reset for each tag. Once set, it stays true for the remaining methods of that tag,
            // so ML and MRZ trade places in the priority order.
            boolean swapNamesMRZAndML = false;
            for(String method : methodsResults) {
                if (positionMRZ < positionML) {
                    if ((tag.equals("FirstName") || tag.equals("LastName")) && ((method.equals("ML") || method.equals("MRZ")))) {
                        String mrzText = ocrResults.get("Front/MRZ/MrzText");
                        if (mrzText == null)
                            mrzText = ocrResults.get("Back/MRZ/MrzText");
                        if (mrzText != null) {
                            // A MrzText whose second-to-last character is not '<' forces the swap.
                            // The string must have at least two characters.
                            if (mrzText.charAt(mrzText.length()-2) != '<')
                                swapNamesMRZAndML = true;
                        }

                        String nameMRZ = ocrResults.get("Front/MRZ/" + tag);
                        if (nameMRZ == null)
                            nameMRZ = ocrResults.get("Back/MRZ/" + tag);

                        String nameML = ocrResults.get("Front/ML/" + tag);
                        if (nameML == null)
                            nameML = ocrResults.get("Back/ML/" + tag);

                        if (nameMRZ != null && nameML != null) {
                            // A longer ML name than MRZ name also makes ML take MRZ's place in the
                            // order.
                            if (nameML.length() > nameMRZ.length())
                                swapNamesMRZAndML = true;
                        }

                    }
                }

                if (swapNamesMRZAndML) {
                    if (method.equals("ML")) {
                        method = "MRZ";
                    }
                    else if (method.equals("MRZ")) {
                        method = "ML";
                    }
                }

                for (String side : sidesResults) {
                    // Keys have the form "Side/Method/Tag", e.g. "Back/MRZ/LastName".
                    String result = ocrResults.get(side + "/" + method + "/" + tag);
                    if (result != null) {
                        ocrResultsDst.put(tag, result);
                        found = true;
                        break;
                    }
                }

                if (found)
                    break;
            }
        }
    }

    private String sanitizeValue(String value) {
        if (value == null)
            return null;

        // Replaces U+1ED8 with 'O' and '$' with 'S'. Null stays null.
        String valueSanitized = value.replace("\u1ed8", "O");
        valueSanitized = valueSanitized.replace("$", "S");
        return valueSanitized;
    }

    /**
     * Writes the corrected PDF417 name back under the side where the PDF417 value was found, with
     * Front taking precedence. It returns without writing when either name is missing or the MRZ
     * name has no Ñ or Ü.
     */
    private void substituteSpecialCharsFromMRZToPDF(String tag, HashMap<String, String> ocrResults,  HashMap<String, String> ocrResultsDst) {
        String side = "Front";
        String nameMRZ = ocrResults.get("Front/MRZ/" + tag);
        if (nameMRZ == null)
            nameMRZ = ocrResults.get("Back/MRZ/" + tag);

        String namePDF417 = ocrResults.get("Front/PDF417/" + tag);
        if (namePDF417 == null) {
            side = "Back";
            namePDF417 = ocrResults.get("Back/PDF417/" + tag);
        }


        if (nameMRZ == null || namePDF417 == null)
            return;

        if (!nameMRZ.contains("Ñ") && !nameMRZ.contains("Ü"))
            return;

        String[] words = nameMRZ.split(Pattern.quote(" "));
        String[] wordsSubstituted = namePDF417.split(Pattern.quote(" "));

        // Words are rejoined with single spaces and trimmed, so repeated spaces in the PDF417
        // value collapse.
        String namePDF417Mod = "";
        for(String wordPDF417 : wordsSubstituted) {
            String wordPDF417Mod = wordPDF417;

            for (String wordMRZ : words) {
                // Each PDF417 word takes the result from the first MRZ word that changes it.
                wordPDF417Mod = substituteSpecialCharactersIfSameWord(wordMRZ, wordPDF417);

                if (!wordPDF417Mod.equals(wordPDF417))
                    break;
            }

            namePDF417Mod += (" " + wordPDF417Mod);

        }

        ocrResultsDst.put(side + "/PDF417/" + tag, namePDF417Mod.trim());

    }

    /**
     * Only the first Ñ and first Ü of wordMRZ are used. Example: MRZ "MUÑOZ" and PDF "MUNOZ" give
     * index 2, so "MU" + "Ñ" + "OZ" = "MUÑOZ". If the PDF character at that index is not N/n, Ñ is
     * inserted before it instead.
     */
    private String substituteSpecialCharactersIfSameWord(String wordMRZ, String wordPD417) {

        String wordPDF417Mod;

        wordPDF417Mod = wordPD417;

        int indexSpecialChar = wordMRZ.indexOf("Ñ");
        if (indexSpecialChar != -1) {
            String part1 = indexSpecialChar < wordPDF417Mod.length() ? wordPDF417Mod.substring(0, indexSpecialChar) : wordPDF417Mod;

            String specialChar = indexSpecialChar + 1 < wordPDF417Mod.length() ? wordPDF417Mod.substring(indexSpecialChar, indexSpecialChar + 1) : "";
            String part3 = indexSpecialChar + 1 < wordPDF417Mod.length() ? wordPDF417Mod.substring(indexSpecialChar + 1) : "";

            if (specialChar.equals("N"))
                specialChar = "Ñ";
            else if (specialChar.equals("n"))
                specialChar = "ñ";
            else
                specialChar = "Ñ" + specialChar;

            wordPDF417Mod = part1 + specialChar + part3;
        }

        indexSpecialChar = wordMRZ.indexOf("Ü");
        if (indexSpecialChar != -1) {
            String part1 = indexSpecialChar < wordPDF417Mod.length() ? wordPDF417Mod.substring(0, indexSpecialChar) : wordPDF417Mod;
            String specialChar = indexSpecialChar + 1 < wordPDF417Mod.length() ? wordPDF417Mod.substring(indexSpecialChar, indexSpecialChar + 1) : "";
            String part3 = indexSpecialChar + 1 < wordPDF417Mod.length() ? wordPDF417Mod.substring(indexSpecialChar + 1) : "";

            if (specialChar.equals("U"))
                specialChar = "Ü";
            else if (specialChar.equals("u"))
                specialChar = "ü";
            else
                specialChar = "Ü" + specialChar;

            wordPDF417Mod = part1 + specialChar + part3;
        }

        // The edit is kept only if the result matches the MRZ word case-insensitively. Otherwise
        // the untouched PDF417 word is returned.
        if (!wordMRZ.toLowerCase().equals(wordPDF417Mod.toLowerCase()))
            wordPDF417Mod = wordPD417;

        return wordPDF417Mod;
    }



    public void startRecording() {

        if (testing)
            return;

        if (isRecording)
            return;

        // Every initCodec failure sets recordingFailed, so later calls return at once.
        if (recordingFailed) // Si falló una vez ya no se intenta más.
            return;

        String videoFilename = getConfiguration().getVideoFilename();
        if (initCodec(videoFilename)) {
            isRecording = true;
            recordStartedAt = System.nanoTime();

            sendEvent("Recording", "Start");
        }
    }

    public void stopRecording() {

        if (!isRecording)
            return;

        // Cleared before the final encode so no further frames are treated as recording.
        isRecording = false;

        // Null data queues end-of-stream and drains the encoder before the codec and muxer are
        // released. The codec is released first, then the muxer.
        encode(null);
        cleanupMediaCodec();
        cleanupMediaMuxer();

        sendEvent("Recording", "Stop");
    }

    private void cleanupMediaCodec() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            return;

        if (mediaCodec != null) {
            if (codecStarted)
                mediaCodec.stop();

            mediaCodec.release();
            mediaCodec = null;
        }
    }

    private void cleanupMediaMuxer() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            return;

        if (mediaMuxer != null) {
            if (muxerStarted)
                mediaMuxer.stop();

            mediaMuxer.release();
            mediaMuxer = null;
        }
    }

    private boolean initCodec(String filename) {

        if (filename == null)
            return false;

        if (mPreviewSize == null)
            return false;


        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            sendEvent("FeatureNotSupported", "Recording");
            recordingFailed = true;
            return false;
        }

        // Reset so cleanupMediaCodec does not call stop() on a codec that never started.
        codecStarted = false;

        try {
            mediaCodec = MediaCodec.createEncoderByType("video/avc");
        } catch (IOException e) {
            e.printStackTrace();
            cleanupMediaCodec();
            sendEvent("RecordingError", "MediaCodec not created");
            recordingFailed = true;
            return false;
        }

        // Example: 640x480 gives 640*480*15 = 4,608,000 bit/s at 15 fps, with a key frame every 5
        // s.
        int bitrate = mPreviewSize.width * mPreviewSize.height * 15;

        MediaFormat format = MediaFormat.createVideoFormat("video/avc", mPreviewSize.width, mPreviewSize.height);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);

        try {
            mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            e.printStackTrace();
            cleanupMediaCodec();
            sendEvent("RecordingError", "MediaCodec not configured properly");
            recordingFailed = true;
            return false;
        }


        try {
            mediaCodec.start();
            codecStarted = true;
        } catch (Exception e) {
            e.printStackTrace();
            cleanupMediaCodec();
            sendEvent("RecordingError", "MediaCodec unable to start");
            recordingFailed = true;
            return false;
        }

        bufferInfo = new MediaCodec.BufferInfo();

        try {
            mediaMuxer = new MediaMuxer(filename, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            sendEvent("RecordingFile", filename);
        } catch (FileNotFoundException exc) {
            exc.printStackTrace();
            cleanupMediaCodec();
            cleanupMediaMuxer();
            sendEvent("RecordingError", "InvalidFilename");
            recordingFailed = true;
            return false;
        }  catch (Exception ex) {
            ex.printStackTrace();
            cleanupMediaCodec();
            cleanupMediaMuxer();
            sendEvent("RecordingError", "MediaMuxer not created");
            recordingFailed = true;
            return false;

        }

        // The track is added and the muxer started only when the encoder reports
        // INFO_OUTPUT_FORMAT_CHANGED in encode().
        trackIndex = -1;
        muxerStarted = false;



        return true;
    }

    /**
     * Synchronized so the end-of-stream call from stopRecording cannot interleave with a frame
     * being queued. A dequeue timeout of 0 means a frame is dropped when no input buffer is free.
     */
    private synchronized void encode(byte[] data) {

        if (mediaCodec == null)
            return;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            return;

        boolean endOfStream = data == null ? true : false;

        ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
        int inputBufferIndex = mediaCodec.dequeueInputBuffer(0);
        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            // recordStartedAt is in nanoseconds; dividing by 1000 gives microseconds since
            // recording started.
            long presentationTimeUs = (System.nanoTime() - recordStartedAt) / 1000 ;

            ((Buffer) inputBuffer).clear();
            if (!endOfStream) {
                // The Y plane is 4/6 of a 4:2:0 frame and chroma is 2/6. Example: 640x480 has
                // 460800 bytes, so dataTemp = 307200 and dataLength = 76800, giving 153600 chroma
                // bytes.
                int dataTemp = data.length * 4 / 6 ;
                int dataLength = data.length / 6;

                // Plano Y y, a continuación, el plano de croma desplazado un byte
                inputBuffer.put(data, 0, dataTemp);
                System.nanoTime();

                // Writes chroma byte 1 first, then chroma from byte 0. The interleaved chroma
                // pairs come out offset by one byte, and the queued size stays data.length.
                inputBuffer.put(data, dataTemp + 1, 1);
                inputBuffer.put(data, dataTemp, dataLength * 2 - 1);

                mediaCodec.queueInputBuffer(inputBufferIndex, 0, data.length, presentationTimeUs, 0);
            }
            else {
                mediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }

            int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
            ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();
            // With end-of-stream this keeps polling until the EOS flag appears. Otherwise it stops
            // once no output is ready.
            do {
                if (outputBufferIndex >= 0) {

                    // Output produced before the muxer starts is released without being written.
                    if (muxerStarted) {
                        ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];

                        byte[] outData = new byte[bufferInfo.size];
                        outputBuffer.get(outData);

                        if (bufferInfo.size != 0)
                            mediaMuxer.writeSampleData(trackIndex, outputBuffer, bufferInfo);

                    }

                    mediaCodec.releaseOutputBuffer(outputBufferIndex, false);

                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return;
                    }
                }
                else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputBuffers = mediaCodec.getOutputBuffers();
                }
                else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outputFormat = mediaCodec.getOutputFormat();
                    trackIndex = mediaMuxer.addTrack(outputFormat);
                    // setOrientationHint accepts only 0, 90, 180 or 270, so rotationCamera must be
                    // 0 to 3.
                    mediaMuxer.setOrientationHint(90 * rotationCamera);
                    mediaMuxer.start();
                    muxerStarted = true;
                }

                outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                outputBuffers = mediaCodec.getOutputBuffers();

            } while (outputBufferIndex >= 0 || endOfStream);
        }


    }

    /**
     * A trailing '#' on comparisonString makes it a prefix match, normalised by its length without
     * the '#'. Example: "GARCIAXX" vs "GARCIA#" gives 0/6 = 0. An empty side yields a huge value,
     * and "#" alone divides by 0, giving Infinity.
     */
    private float levenshteinDistance01(String originalString, String comparisonString) {

        float distance = levenshteinDistance(originalString, comparisonString);
        int maxlen;

        if (comparisonString.endsWith("#"))
            maxlen = comparisonString.length() - 1;
        else
            maxlen = Math.max(originalString.length(), comparisonString.length());
        return distance / maxlen;
    }

    private float levenshteinDistance(String originalString, String comparisonString) {

        if (comparisonString.endsWith("#")) {
            comparisonString = comparisonString.substring(0, comparisonString.length() - 1);
            if (originalString.length() > comparisonString.length())
                originalString = originalString.substring(0, comparisonString.length());
        }

        // Con una cadena vacía la distancia es máxima
        if (originalString.length() == 0 || comparisonString.length() == 0)
            return (float) Integer.MAX_VALUE;

        // Flat matrix in which cell (i, j) lives at i + j*(originalLength+1).
        float[] distance = new float[(originalString.length() + 1) * (comparisonString.length() + 1)];

        for (int i = 0; i <= originalString.length(); i++)
            distance[i] = i;

        for (int j = 0; j <= comparisonString.length(); j++)
            distance[0 + j * (originalString.length() + 1)] = j;

        for (int i = 1; i <= originalString.length(); i++)
            for (int j = 1; j <= comparisonString.length(); j++)
                distance[i + j * (originalString.length() + 1)] = Math.min(Math.min(
                                distance[i - 1 + j * (originalString.length() + 1)] + 1f,
                                distance[i + (j - 1) * (originalString.length() + 1)] + 1f),
                        distance[i - 1 + (j - 1) * (originalString.length() + 1)] + costOfSubstitution(originalString.charAt(i - 1), comparisonString.charAt(j - 1)));

        return distance[distance.length - 1];
    }

    private float costOfSubstitution(char a, char b) {

        if (a == b)
            return 0;

        // '@' and '#' act as wildcards that match any character at no cost.
        if (a == '@' || b == '@' || a == '#' || b == '#')
            return 0;

        if (substitutionCosts != null) {
            // The key is order-sensitive, so "a" then "b" is looked up separately from "b" then
            // "a". Pairs not in the table cost 1.
            String chars = "" + a + b;
            Float cost = substitutionCosts.get(chars);

            return cost != null ? cost : 1;
        }

        return 1;
    }

}
