/*
 * Runs ML Kit text recognition on a bitmap and returns the result through an FPhiWidgetMLCallback.
 * extractOCRFromDocument picks a recognizer client from the tag and starts an asynchronous process
 * task. The task's success listener turns the ML Kit Text tree into FPhiSelphIDOCRInfo through
 * convertToOCRInfo and attaches the analysed bitmap. Results and errors arrive later on the task's
 * listeners, after the method has returned, and the tag is passed back so the caller can match
 * each reply to its request.
 */
package com.zaldedor.fphiselphidwidgetcore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;
import com.google.mlkit.vision.text.japanese.JapaneseTextRecognizerOptions;
import com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.HashMap;
import java.util.List;

public class FPhiWidgetML {

  /**
   *  Extractor de texto con ML Kit para detectar bounding box y texto
   *
   *  Los detectores son:
   *    https://developers.google.com/ml-kit/vision/text-recognition/android?hl=en
   *
   *  Para coreano, japonés y chino hay que añadir en el build.gradle
   *    implementation 'com.google.mlkit:text-recognition-korean'
   *    implementation 'com.google.mlkit:text-recognition-japanese'
   *    implementation 'com.google.mlkit:text-recognition-chinese'
   *
   *  Si no están disponibles se usa el reconocedor latino
   *
   */
  @SuppressWarnings("all")
  public FPhiWidgetML(HashMap<String, String> OCRSettings) {
  }

  public void extractOCRFromDocument(final Bitmap imageToAnalyze, final int rotation, final String tagML, final FPhiWidgetMLCallback callback) {

    TextRecognizer detector = null;

    // tagML must not be null, since equals is called on it. "ML-KR", "ML-JR" and "ML-CN" select
    // the Korean, Japanese and Chinese recognizers; any other tag leaves detector null and gets
    // the Latin one below.
    if(tagML.equals("ML-KR")){
      try {
        detector = TextRecognition.getClient(new KoreanTextRecognizerOptions.Builder().build());
      }
      catch (Exception | NoClassDefFoundError e) {
        Log.w("<SelphID>", tagML + " not supported. Add \"implementation 'com.google.mlkit:text-recognition-korean'\" to your build.gradle");
        detector = null;
      }
    }
    else if(tagML.equals("ML-JR")){
      try {
        detector = TextRecognition.getClient(new JapaneseTextRecognizerOptions.Builder().build());
      }
      catch (Exception | NoClassDefFoundError e) {
        Log.w("<SelphID>", tagML + " not supported. Add \"implementation 'com.google.mlkit:text-recognition-japanese'\" to your build.gradle");
        detector = null;
      }}
    else if(tagML.equals("ML-CN")){
      try {

        detector = TextRecognition.getClient(new ChineseTextRecognizerOptions.Builder().build());
      }
      catch (Exception | NoClassDefFoundError e) {
        Log.w("<SelphID>", tagML + " not supported. Add \"implementation 'com.google.mlkit:text-recognition-chinese'\" to your build.gradle");
        detector = null;
      }
    }

    // Example: "ML-JR" without the Japanese library logs the warning, arrives here with detector
    // null and uses the Latin recognizer, so the callback still gets a result under "ML-JR".
    if(detector == null)
      detector = TextRecognition.getClient(new TextRecognizerOptions.Builder().build());
    // A client is made for each call, so it is closed once its task ends.
    final TextRecognizer usedDetector = detector;

    Task<Text> resultProcess =
        detector.process(
            InputImage.fromBitmap(imageToAnalyze, 0));

    resultProcess.addOnSuccessListener(new OnSuccessListener<Text>() {
      @Override
      public void onSuccess(Text ocr) {
        usedDetector.close();
        FPhiSelphIDOCRInfo ocrInfo = convertToOCRInfo(ocr);
        ocrInfo.image = imageToAnalyze;
        callback.onSuccessResult(tagML, ocrInfo);
      }
    })
        .addOnFailureListener(new OnFailureListener() {

          @Override
          public void onFailure(Exception e) {
            usedDetector.close();
            // An MlKitException is reported as a success with null OCR info, so the caller sees no
            // text rather than an error; any other exception goes to onException.
            if(e instanceof MlKitException){
              callback.onSuccessResult(tagML, null);
            }
            else
              callback.onException(tagML, e);
          }
        });
  }

  /**
   * Builds a block, line, element tree, copying each bounding box as left, top, right, bottom with
   * its text. An item whose box is null is skipped with all its children, though a kept block's
   * text still includes skipped lines. Returns null only for null input.
   */
  private FPhiSelphIDOCRInfo convertToOCRInfo(Text ocr){

    if(ocr == null)
      return null;

    FPhiSelphIDOCRInfo ocrInfo = new FPhiSelphIDOCRInfo();
    ocrInfo.text = ocr.getText();

    // BLOCKS
    List<Text.TextBlock> blocks = ocr.getTextBlocks();
    for(Text.TextBlock block : blocks){

      Rect rBlock = block.getBoundingBox();
      if(rBlock==null)
        continue;

      FPhiSelphIDOCRBlockInfo bOCR = new FPhiSelphIDOCRBlockInfo(rBlock.left, rBlock.top, rBlock.right, rBlock.bottom, block.getText());

      // LINES
      List<Text.Line> lines = block.getLines();
      for(Text.Line line : lines) {
        Rect rLine = line.getBoundingBox();
        if (rLine == null)
          continue;

        FPhiSelphIDOCRLineInfo lOCR = new FPhiSelphIDOCRLineInfo(rLine.left, rLine.top, rLine.right, rLine.bottom, line.getText());


        // ELEMENTS
        List<Text.Element> elements = line.getElements();
        for(Text.Element element : elements){
          Rect rElement = element.getBoundingBox();
          if(rElement==null)
            continue;

          FPhiSelphIDOCRElementInfo eOCR = new FPhiSelphIDOCRElementInfo(rElement.left, rElement.top, rElement.right, rElement.bottom, element.getText());
          lOCR.elements.add( eOCR );
        }

        bOCR.lines.add( lOCR );
      }

      ocrInfo.blocks.add(bOCR);
    }

    return ocrInfo;
  }


  @SuppressWarnings("unused")
  public static boolean isSupported(Context context){
    return true;
  }
}
