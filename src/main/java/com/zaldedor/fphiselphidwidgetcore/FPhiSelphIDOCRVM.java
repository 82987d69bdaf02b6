/*
 * Turns raw OCR output for one document side into named fields by running a small instruction
 * program over the recognised text. extractOCRFromResultInternal first scales the block, line or
 * element boxes by the image size, drops vertical text, merges neighbouring pieces on the same row
 * and sorts the result into column and reading order in lineInfo. It then runs instructions "#0",
 * "#1", and so on, found under the document path, keeping per-run state in the variables,
 * var_indices, variables_original and locked fields, while labels and reject commands change the
 * flow. Field values and boxes go into the caller's ocrResults and ocrResultsBB maps under
 * lockOCR, and fixDates reorders the four date fields at the end. extractOCRFromResult wraps a run
 * and clears the per-run state afterwards.
 */
package com.zaldedor.fphiselphidwidgetcore;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The per-run fields below are plain fields with no locking, so two runs on one instance would
 * share them. Only the writes to the caller's result maps go through lockOCR.
 */
public class FPhiSelphIDOCRVM{
    /**
     * Optional table of substitution costs, keyed by a two-character string made of the text
     * character followed by the pattern character. When it is null, every pair of differing
     * characters costs 1, except the '@' and '#' wildcards, which cost 0.
     */
    private final HashMap<String, Float> substitutionCosts;
    /**
     * One-permit semaphore held around every write to the caller's ocrResults and ocrResultsBB
     * maps, and around the check-then-write steps in assignField, so other users of the same maps
     * through this instance cannot interleave with them.
     */
    private final Semaphore lockOCR;
    private final WidgetDocumentManager DM;
    /**
     * The working line list holds scaled boxes with their text after merging and sorting.
     * Instruction indices and the locked set refer to positions in this list, so it is not
     * reordered once the program starts.
     */
    private ArrayList<FPhiSelphIDOCRTextInfo> lineInfo;
    /**
     * Current value of each program variable. The reject and jump commands treat a missing key or
     * a null value as "not valid".
     */
    private HashMap<String, String> variables;
    /**
     * Position in lineInfo that a variable's value came from. Offsets, findLineFrom and field
     * blocking read it, and a value rebuilt by a regex template keeps the index of its source
     * line.
     */
    private HashMap<String, Integer> var_indices;
    /**
     * The raw text a variable was derived from, such as the whole regex match or the string before
     * a replacement. assignField uses it as a second key when it looks up a bounding box.
     */
    private HashMap<String, String> variables_original;
    /**
     * Indices of lineInfo lines that have already been claimed. Every line search skips them, so
     * later searches move on to other lines.
     */
    private HashSet<Integer> locked;
    /**
     * Running totals for the confidence score: characters compared and weighted wrong characters.
     * Only findClosestLineWithContent adds to them.
     */
    private int totalCharsChecked;
    private float totalCharsWrong;
    /**
     * Image size in pixels. The shape and distance tests use it to turn the scaled box coordinates
     * back into pixels.
     */
    private int documentWidth;
    private int documentHeight;
    /**
     * Current instruction number and tag. They are kept in fields so that the helper methods can
     * start their log messages with them.
     */
    private String inst;
    private String command;

    private static final float WRONG_CHAR_SUBSTITUTION_WEIGHT = 0.1f;

    /**
     * substitutionCosts may be null. The semaphore starts with a single permit.
     */
    public FPhiSelphIDOCRVM(WidgetDocumentManager DM, HashMap<String, Float> substitutionCosts) {
        this.DM = DM;
        this.substitutionCosts = substitutionCosts;
        lockOCR = new Semaphore(1);
    }

    /**
     * Returns null when the program runs to its end. It returns "InvalidDocument" when a reject
     * instruction fires with no usable label, and by then every key of this side has been removed
     * from ocrResults. The mask map receives the mask values of the assigned fields.
     */
    public String extractOCRFromResult(FPhiSelphIDOCRInfo ocrData, String docPath, String docSide, String docType, HashMap<String, String> ocrResults, HashMap<String, FPhiSelphIDOCRTextInfo> ocrResultsBB, HashMap<String, Integer> mask) {
        // The per-run state is cleared after every run, whether it ended normally or with a
        // reject, so the next call starts empty. The caller's result maps are not touched by the
        // clearing.
        String result = extractOCRFromResultInternal(ocrData, docPath, docSide, docType, ocrResults, ocrResultsBB, mask);

        //Clear memory
        clearVMData();

        return result;
    }

    /**
     * Calling this directly skips the final clear, so variables, indices and locks stay filled
     * until the next run replaces them with new empty maps.
     */
    public String extractOCRFromResultInternal(FPhiSelphIDOCRInfo ocrData, String docPath, String docSide, String docType, HashMap<String, String> ocrResults, HashMap<String, FPhiSelphIDOCRTextInfo> ocrResultsBB, HashMap<String, Integer> mask) {
        //Get OCR data
        String node;
        String path;

        // Read before anything else because isHorizontal and the merge distances multiply the
        // scaled coordinates by these values.
        documentWidth = ocrData.image.getWidth();
        documentHeight = ocrData.image.getHeight();

        // For example, docPath "P", side "S" and type "T" give "P/S/T". Its "/all_text" node holds
        // the layout settings, and its "#n" children hold the program.
        path = docPath + "/" + docSide + "/" + docType;
        node = DM.getDocumentNode(path + "/all_text", true);

        String split_by;
        int columns;

        // 'cols' splits the page into equal vertical bands for the reading-order sort. When it is
        // absent there is one band, and a value that is not an integer makes parseInt throw.
        String cols = DM.getAttributeFromNodeText(node, path, "cols", true);
        columns = 1;
        if(cols != null){
            columns = Integer.parseInt(cols);
        }

        // Every assignField key starts with this prefix; for example, side "front" gives
        // "front/ML/<field>". fixDates and removeAllObjectsFromSide build or match keys with the
        // same side prefix.
        String base_path = docSide + "/ML";

        //Map every OCR element text to its bounding box
        FPhiSelphIDOCRTextInfo aux;
        lineInfo = new ArrayList<>();

        // Maps each text string to a box so that assignField can attach a box to a field value
        // later. Elements are always indexed here, whatever split_by says, and a text that appears
        // twice keeps the box of its last occurrence.
        HashMap<String, FPhiSelphIDOCRTextInfo> boxByText = new HashMap<>(1024);

        for(FPhiSelphIDOCRBlockInfo b : ocrData.blocks) {
            for(FPhiSelphIDOCRLineInfo l : b.lines) {
                for(FPhiSelphIDOCRElementInfo e : l.elements) {
                    // Each coordinate is divided by the image width or height. The merge and shape
                    // tests multiply back by documentWidth and documentHeight.
                    aux = new FPhiSelphIDOCRTextInfo(e.left / ocrData.image.getWidth(), e.top / ocrData.image.getHeight(), e.right / ocrData.image.getWidth(), e.bottom / ocrData.image.getHeight(), e.text);
                    boxByText.put(e.text, aux);
                }
            }
        }

        // split_by sets what one lineInfo entry is: a whole block, a line (the default) or a
        // single element. Any other value throws below.
        split_by = DM.getAttributeFromNodeText(node, path, "split_by", true);
        if(split_by == null){
            split_by = "lines";
        }

        //Recreate line array from blocks / lines / elements
        switch(split_by){
            case "blocks": //Respect blocks

                //We include all blocks as independent lines
                for(FPhiSelphIDOCRBlockInfo b : ocrData.blocks) {
                    aux = new FPhiSelphIDOCRTextInfo(b.left / ocrData.image.getWidth(), b.top / ocrData.image.getHeight(), b.right / ocrData.image.getWidth(), b.bottom / ocrData.image.getHeight(), b.text);
                    lineInfo.add(aux);
                }

                break;

            case "lines" : //Respect blocks and lines

                //We include all lines in all blocks as independent lines
                for(FPhiSelphIDOCRBlockInfo b : ocrData.blocks){
                    for(FPhiSelphIDOCRLineInfo l : b.lines){
                        aux = new FPhiSelphIDOCRTextInfo(l.left / ocrData.image.getWidth(), l.top / ocrData.image.getHeight(), l.right / ocrData.image.getWidth(), l.bottom / ocrData.image.getHeight(), l.text);
                        lineInfo.add(aux);
                    }
                }

                break;

            case "elements": //Respect blocks, lines and elements

                //We include all elements in all lines in all blocks as independent lines
                for(FPhiSelphIDOCRBlockInfo b : ocrData.blocks) {
                    for (FPhiSelphIDOCRLineInfo l : b.lines) {
                        for(FPhiSelphIDOCRElementInfo e : l.elements) {
                            aux = new FPhiSelphIDOCRTextInfo(e.left / ocrData.image.getWidth(), e.top / ocrData.image.getHeight(), e.right / ocrData.image.getWidth(), e.bottom / ocrData.image.getHeight(), e.text);
                            lineInfo.add(aux);
                        }
                    }
                }

                break;
            default:

                // A wrong split_by stops the whole run with an AssertionError instead of falling
                // back to another mode.
                throw new AssertionError("split_by option '" + split_by + "' not defined");
        }

        float separation;
        float y_separation;
        float space_separation;

        // 'separation' is the largest horizontal gap at which two pieces still merge, given as a
        // share of the image width. The default of 0.04 gives 40 px on a 1000 px wide image.
        String sep_str = DM.getAttributeFromNodeText(node, path, "separation", true);
        if(sep_str == null){
            sep_str = "0.04";
        }

        // 'y_separation' is multiplied by the taller item's height to give the largest allowed
        // difference between the two tops and between the two bottoms. The default is 0.5.
        String y_sep_str = DM.getAttributeFromNodeText(node, path, "y_separation", true);
        if(y_sep_str == null){
            y_sep_str = "0.5";
        }

        // 'space_separation' is multiplied by the shorter item's height to give the gap at which a
        // space is put between merged texts. The default is 0.10.
        String s_sep_str = DM.getAttributeFromNodeText(node, path, "space_separation", true);
        if(s_sep_str == null){
            s_sep_str = "0.10";
        }

        separation = Float.parseFloat(sep_str) * documentWidth;
        y_separation = Float.parseFloat(y_sep_str);
        space_separation = Float.parseFloat(s_sep_str);

        //Character separation
        boolean csep = false;
        float t_sep = -1;
        // When 'c_separation' is set, the merge gap limit becomes the taller item's height times
        // this factor, replacing the page-relative 'separation' for every pair.
        String c_sep = DM.getAttributeFromNodeText(node, path, "c_separation", true);
        if(c_sep != null){
            csep = true;
            t_sep = Float.parseFloat(c_sep);
        }

        //Delete not horizontal elements
        for(int i = 0; i < lineInfo.size();){
            FPhiSelphIDOCRTextInfo aux_item = lineInfo.get(i);
            if(!isHorizontal(aux_item)){
                Log.w("<SelphID>", "Deleting element " + i + " because it's not horizontal ('" + aux_item.text + "')");
                lineInfo.remove(i);
            }else{
                i++;
            }
        }

        // Each pass makes at most one change, either dropping a box that lies inside another or
        // merging one pair. It then clears 'finished', which ends both for loops and restarts the
        // scan from the first item. A pass with no change ends the do-while loop, and since every
        // change removes one entry, there are at most size - 1 changing passes.
        boolean finished;
        String new_label = "";

        //Merge nearby text by lines (because of the 'split_by' argument)
        do{
            finished = true;

            for(int i = 0; i < lineInfo.size() && finished; i++){
                FPhiSelphIDOCRTextInfo item = lineInfo.get(i);
                boolean done = false;

                // For item i, the best partner is the candidate j with the smallest gap after
                // clamping. found, add_char and min_distance keep track of it.
                int found = -1;
                String add_char = "";
                float min_distance = Float.MAX_VALUE;

                for(int j = 0; j < lineInfo.size() && finished; j++){

                    if(i == j){
                        continue;
                    }

                    FPhiSelphIDOCRTextInfo item_aux = lineInfo.get(j);

                    // A box lying fully inside item i, with touching edges allowed, counts as a
                    // duplicate reading and is dropped. Of two identical boxes, the one met first
                    // as j is the one removed.
                    if(item.left <= item_aux.left && item.top <= item_aux.top && item.right >= item_aux.right && item.bottom >= item_aux.bottom){
                        //This line is inside 'item' line. Delete it
                        Log.w("<SelphID>", "Deleting element " + j + " because it's inside element " + i + " ('" + item_aux.text + "' - '" + item.text + "')");
                        lineInfo.remove(j);
                        finished = false;
                        done = true;

                        break;
                    }

                    //Items are considered close if they're in the same horizontal region.
                    //The measurement 'separation' is relative to the page width.

                    float abs_vertical_distance_top = Math.abs(item.top - item_aux.top) * documentHeight;
                    float abs_vertical_distance_bottom = Math.abs(item.bottom - item_aux.bottom) * documentHeight;

                    // Heights and vertical offsets are turned into pixels so that the comparisons
                    // below do not depend on the image's aspect ratio.
                    float item_height = (item.bottom - item.top) * documentHeight;
                    float item_aux_height = (item_aux.bottom - item_aux.top) * documentHeight;

                    float max_height = Math.max(item_height, item_aux_height);
                    float min_height = Math.min(item_height, item_aux_height);

                    float height_ratio = min_height / max_height;

                    // Pieces whose heights differ by more than a factor of two are never merged.
                    // For example, 10 px against 24 px gives a ratio of 0.42 and is skipped.
                    if(height_ratio < 0.5f) {
                        continue;
                    }

                    // Worked example with the defaults: heights of 20 and 24 px give
                    // max_similarity 12, so the tops and the bottoms must each differ by less than
                    // 12 px to count as the same row.
                    float max_similarity = max_height * y_separation;

                    if (abs_vertical_distance_top < max_similarity && abs_vertical_distance_bottom < max_similarity) {

                        //If the character separation is defined, use it scaled by the character height instead of 'separation'
                        if(csep){
                            separation = max_height * t_sep;
                        }

                        // Gap in pixels from the right edge of item i to the left edge of j. A
                        // candidate lying well to the left gives a negative gap below
                        // -max_similarity and is rejected, so the merge always adds j after i.
                        float h_distance = (item_aux.left - item.right) * documentWidth;

                        //Negative distances down to -max_similarity are accepted and clamped to 0

                        if (h_distance > -max_similarity && h_distance < separation) {

                            // Overlapping boxes count as touching, so they win over any positive
                            // gap.
                            if (h_distance < 0) {
                                h_distance = 0;
                            }

                            if (h_distance < min_distance) {

                                //NOTE: space_separation < 1 means lower separation than space_separation while > 1 means greater separation
                                float is_space = min_height * space_separation;

                                // With min_height 20 px and the default 0.10, the threshold is 2
                                // px. A 1 px gap joins the texts directly, and a 5 px gap joins
                                // them with one space.
                                if(h_distance < is_space) {
                                    add_char = "";
                                }else{
                                    add_char = " ";
                                }

                                min_distance = h_distance;
                                found = j;
                            }
                        }
                    }
                }

                // 'found < size' still holds here, because a removal always sets 'done' and skips
                // this block.
                if(!done && found >= 0 && found < lineInfo.size()){
                    FPhiSelphIDOCRTextInfo item_aux = lineInfo.get(found);

                    Log.v("<SelphID>", "Merging elements " + i + " and " + found + ": " + item.text + "|" + add_char + (add_char.equals("") ? "" : "|") + item_aux.text);

                    //Then merge item_aux and item and remove item_aux
                    float minx = Math.min(item.left, item_aux.left);
                    float miny = Math.min(item.top, item_aux.top);
                    float maxx = Math.max(item.right, item_aux.right);
                    float maxy = Math.max(item.bottom, item_aux.bottom);

                    new_label = item.text + add_char + item_aux.text;
                    // Both joined spellings, with and without a space, are indexed, so a field
                    // value later built from either form still finds this merged box.
                    String new_recognized = item.text + item_aux.text;
                    String new_recognized_2 = item.text + " " + item_aux.text;

                    // Item i grows in place to cover both boxes and keeps its position in
                    // lineInfo; only j is removed.
                    item.left = minx;
                    item.top = miny;
                    item.right = maxx;
                    item.bottom = maxy;
                    item.text = new_label;

                    FPhiSelphIDOCRTextInfo hlo_1 = new FPhiSelphIDOCRTextInfo(minx, miny, maxx, maxy, new_recognized);
                    FPhiSelphIDOCRTextInfo hlo_2 = new FPhiSelphIDOCRTextInfo(minx, miny, maxx, maxy, new_recognized_2);
                    boxByText.put(new_recognized, hlo_1);
                    boxByText.put(new_recognized_2, hlo_2);

                    lineInfo.remove(found);

                    finished = false;
                    done = true;
                }
            }
        }while(!finished);

        //Sort line information by column and Y axis
        class MyComparator implements Comparator<FPhiSelphIDOCRTextInfo> {
            final int mcols;

            MyComparator(int mcols){
                this.mcols = mcols;
            }

            @Override
            public int compare(FPhiSelphIDOCRTextInfo o1, FPhiSelphIDOCRTextInfo o2) {
                // The sort key is top plus the column number, where the column is floor(left *
                // cols). With cols 2, a line at left 0.6 and top 0.1 gets key 1.1, and a line at
                // left 0.2 and top 0.9 gets 0.9, so the whole left column comes first. This
                // ordering holds while top values stay below 1.
                float y_a = o1.top;
                float y_b = o2.top;

                int col_a = (int)Math.floor(o1.left * mcols);

                // Negative left values are clamped into the first column, so they never get a
                // column of -1.
                if(col_a < 0){
                    col_a = 0;
                }

                int col_b = (int)Math.floor(o2.left * mcols);

                if(col_b < 0){
                    col_b = 0;
                }

                y_a += col_a;
                y_b += col_b;

                return Float.compare(y_a, y_b);
            }
        }
        // Collections.sort is stable, so lines with equal keys keep their order from after
        // merging.
        Collections.sort(lineInfo, new MyComparator(columns));

        //Print lineInfo
        String aux_print;
        for(int i = 0; i < lineInfo.size(); i++){
            aux_print = i + ": " + lineInfo.get(i).text;

            Log.v("<SelphID>", aux_print);
        }

        //Create variables for processing values
        locked = new HashSet<>();
        // Fresh state for the program, read by the instruction loop and by every helper.
        // clearVMData empties these maps again when a reject instruction jumps to a label, and
        // after the run.
        variables = new HashMap<>();
        var_indices = new HashMap<>();
        variables_original = new HashMap<>();

        totalCharsChecked = 0;
        totalCharsWrong = 0.0f;

        String program_path = path;

        // The instruction pointer reads node "#i" until a node is missing, which ends the program.
        // A jump sets i to the label's index and uses continue, so the label instruction itself
        // runs next; it only logs, and then i++ moves past it. Labels are searched only from i + 1
        // onward, so jumps only move forward and the loop always reaches a missing node.
        for(int i = 0; ;){

            inst = "" + i;

            path = program_path + "/#" + i + "/all_text";

            node = DM.getDocumentNode(path, true);

            if(null == node) {
                break;
            }

            // The node's tag is the command name. 'dst' and 'src' name the variables the command
            // writes and reads.
            command = DM.getTagFromNodeText(node, path);
            String dstVar = DM.getAttributeFromNodeText(node, path, "dst", true);
            String srcVar = DM.getAttributeFromNodeText(node, path, "src", true);

            //Some instructions have both 'src' and 'dst' with optional value. For here on
            //is assumed the value is shared by 'src' and 'dst' when the other is missing
            if (dstVar != null && srcVar == null) {
                srcVar = dstVar;
            } else if (srcVar != null && dstVar == null) {
                dstVar = srcVar;
            }else if (srcVar == null && dstVar == null) {
                Log.d("<SelphID>", inst + " " + command + ": 'src' and 'dst' not found");
                // Every instruction needs 'src' or 'dst'. Jumps read their label name from these
                // attributes, and a label's own name is its 'src'.
                throw new AssertionError("'src' and 'dst' not found");
            }

            String findBy;

            // 'overwrite' defaults to true. Any value other than "true" turns it off, and the
            // instruction then only fills a target that is still unset.
            String overwrite_str = DM.getAttributeFromNodeText(node, path, "overwrite", true);
            boolean overwrite = true;
            if(overwrite_str != null){
                overwrite = overwrite_str.equals("true");
            }

            // Commands that break go on to the i++ below. Commands that jump use continue to skip
            // it, a reject with no usable label returns at once, and an unknown command throws.
            switch (command) {
                // These image commands do nothing here and just go on to the next instruction.
                case "preProcessImage":

                    break;

                case "postProcessImage":

                    break;

                case "assignField": {

                    // A missing 'field' only logs and skips the instruction. A missing
                    // 'src'/'dst', by contrast, throws.
                    String field = DM.getAttributeFromNodeText(node, path, "field");
                    if (null == field) {
                        Log.d("<SelphID>", inst + " " + command + ": /field not found");
                        break;
                    }

                    // The value can come from a stored variable, from a "$_" constant, or from the
                    // text of the line at the variable's index. It is null when none of these
                    // applies.
                    String field_value = getValueFromVariable(srcVar);

                    String fld = base_path + "/" + field;

                    boolean blocked = false;
                    // 'block' = "true" locks the line the source variable came from, so later
                    // searches skip it. A source without an index locks nothing, and the log then
                    // does not say "locked".
                    String block = DM.getAttributeFromNodeText(node, path, "block", true);
                    if(block != null && block.equals("true")){
                        blocked = true;
                    }

                    if(blocked) {
                        Integer srcIndex = var_indices.get(srcVar);

                        blocked = srcIndex != null;

                        if (blocked) {
                            locked.add(srcIndex);
                        }
                    }

                    // 'mask' = "true" stores Integer.MAX_VALUE, and any other value is parsed as
                    // an integer and stored. A value of 0, or no 'mask' at all, stores nothing.
                    // The mask is recorded even when the field value is null.
                    int mask_value = 0;
                    String mask_str = DM.getAttributeFromNodeText(node, path, "mask", true);

                    if (mask_str != null) {
                        if(mask_str.equals("true")){
                            mask_value = Integer.MAX_VALUE;
                        } else {
                            mask_value = Integer.parseInt(mask_str);
                        }
                    }

                    if(mask_value != 0){
                        mask.put(fld, mask_value);
                    }

                    if (field_value != null) {

                        try{
                            lockOCR.acquire();
                        }catch(InterruptedException ignored) {
                        }

                        // When overwrite is off, an existing non-null result for this field is
                        // kept, and its bounding box is left alone as well.
                        if(!overwrite && ocrResults.get(fld) != null){
                            lockOCR.release();
                            Log.d("<SelphID>", inst + " " + command + ": Not overwriting field '" + field + "'");
                            break;
                        }

                        ocrResults.put(fld, field_value);

                        lockOCR.release();

                        Log.d("<SelphID>", inst + " " + command + ": /" + field + " = " + field_value + " (var='" + srcVar + "'"+ (blocked ? " locked" : "") + ")");

                        String srcOriginal = variables_original.get(srcVar);

                        // The box lookup tries the final value first and then the raw text it came
                        // from, because a value rewritten by a template may be missing from
                        // boxByText while the matched text is present. If neither is found, any
                        // earlier box for the field stays in place.
                        FPhiSelphIDOCRTextInfo bbaux = boxByText.get(field_value);
                        if(bbaux == null){
                            bbaux = boxByText.get(srcOriginal);
                        }

                        if(bbaux != null){
                            try{
                                lockOCR.acquire();
                            }catch(InterruptedException ignored) {
                            }

                            ocrResultsBB.put(fld, bbaux);

                            lockOCR.release();

                            Log.d("<SelphID>", inst + " " + command + ": {" + bbaux.left +"," + bbaux.top + " - " + bbaux.right + "," + bbaux.bottom + "}");
                        }

                    } else {
                        // When there is no value, the field key is created with null only if it
                        // has no value yet, so an earlier non-null result for the same field
                        // survives a later failed extraction. Having the key present also lets
                        // fixDates write to it.
                        try{
                            lockOCR.acquire();
                        }catch(InterruptedException ignored) {
                        }

                        String val = ocrResults.get(fld);

                        if(val == null){
                            ocrResults.put(fld, null);

                            lockOCR.release();

                            Log.d("<SelphID>", inst + " " + command + ": /" + field + " = NULL");
                        }else{
                            lockOCR.release();
                        }
                    }

                    break;
                }
                case "assignResult": {

                    // Unlike assignField, the key is 'field' exactly as written, with no side or
                    // "/ML" prefix. There is no mask, no box and no overwrite check, and nothing
                    // is written when the value is null.
                    String field = DM.getAttributeFromNodeText(node, path, "field");
                    if (null == field) {
                        Log.d("<SelphID>", inst + " " + command + ": /field not found");
                        break;
                    }

                    String field_value = getValueFromVariable(srcVar);

                    if (field_value == null) {
                        break;
                    }

                    try{
                        lockOCR.acquire();
                    }catch(InterruptedException ignored) {
                    }

                    ocrResults.put(field, field_value);

                    lockOCR.release();

                    Log.d("<SelphID>", inst + " " + command + ": /" + field + " = " + field_value);

                    break;
                }
                // Scans unlocked lines in sorted order for the first one in which the regex finds
                // a match; mode "reverse" scans from the end. The regex is then applied again to
                // that line to get the groups.
                case "findLineMatch": {

                    String regex = DM.getAttributeFromNodeText(node, path, "regex");

                    findBy = DM.getAttributeFromNodeText(node, path, "mode", true);

                    // A regex that cannot be compiled throws PatternSyntaxException and ends the
                    // run.
                    int index = regexMatchLineWithContent(lineInfo, regex, findBy, locked);

                    if (index != -1) {
                        Log.d("<SelphID>", inst + " " + command + ": Matching regex='" + regex + "'");

                        String rawLine = lineInfo.get(index).text;

                        Pattern pattern = Pattern.compile(regex);
                        Matcher matcher = pattern.matcher(rawLine);

                        // The source variable gets the whole line, and the destination gets the
                        // 'value' template filled from the groups, with the matched text as its
                        // original. Both get the line's index, which locks the line against later
                        // searches. When only 'dst' is given, src equals dst and the second
                        // assignment wins.
                        if (matcher.find()) {
                            if (overwrite || variables.get(dstVar) == null) {
                                String patternString = DM.getAttributeFromNodeText(node, path, "value");
                                // docPath is passed on because the first segment of its path picks
                                // the month table for "[M]" tokens.
                                String result = replaceValuePatternWithRegexResult(matcher, patternString, docPath);
                                setValueForVariable(srcVar, rawLine);
                                setOriginalValueForVariable(srcVar, rawLine);
                                setIndexForVariable(srcVar, index);

                                setValueForVariable(dstVar, result);
                                setOriginalValueForVariable(dstVar, matcher.group(0));
                                setIndexForVariable(dstVar, index);
                            } else {
                                Log.d("<SelphID>", inst + " " + command + ": Not overwriting var '" + dstVar + "'");
                            }
                        }
                    } else {
                        Log.d("<SelphID>", inst + " " + command + ": No match found for var '" + dstVar + "' with regex='" + regex + "'");
                    }

                    break;
                }
                // Works like findLineMatch, then a second find() continues after the first match
                // on the same line and fills 'dst2' through the same 'value' template. For
                // example, regex "[0-9]{2}" on "12 34" fills dst from "12" and dst2 from "34". If
                // the line holds only one match, dst2 keeps its earlier value.
                case "findLineMatch2": {

                    String regex = DM.getAttributeFromNodeText(node, path, "regex");

                    findBy = DM.getAttributeFromNodeText(node, path, "mode", true);

                    int index = regexMatchLineWithContent(lineInfo, regex, findBy, locked);

                    if (index != -1) {
                        Log.d("<SelphID>", inst + " " + command + ": Matching regex='" + regex + "'");

                        String rawLine = lineInfo.get(index).text;

                        Pattern pattern = Pattern.compile(regex);
                        Matcher matcher = pattern.matcher(rawLine);

                        String patternString = null;

                        if (matcher.find()) {
                            if (overwrite || variables.get(dstVar) == null) {

                                patternString = DM.getAttributeFromNodeText(node, path, "value");
                                String result = replaceValuePatternWithRegexResult(matcher, patternString, docPath);
                                setValueForVariable(srcVar, rawLine);
                                setOriginalValueForVariable(srcVar, rawLine);
                                setIndexForVariable(srcVar, index);

                                setValueForVariable(dstVar, result);
                                setOriginalValueForVariable(dstVar, matcher.group(0));
                                setIndexForVariable(dstVar, index);
                            } else {
                                patternString = null;
                                Log.d("<SelphID>", inst + " " + command + ": Not overwriting var '" + dstVar + "'");
                            }
                        }

                        // The second find starts after the first match even when dst was not
                        // overwritten, so dst2 can still be filled while dst stays unchanged.
                        if (matcher.find()) {
                            String outputVar = DM.getAttributeFromNodeText(node, path, "dst2");
                            if (overwrite || variables.get(outputVar) == null) {
                                if(patternString == null) {
                                    patternString = DM.getAttributeFromNodeText(node, path, "value");
                                }

                                String result = replaceValuePatternWithRegexResult(matcher, patternString, docPath);
                                setValueForVariable(outputVar, result);
                                setOriginalValueForVariable(outputVar, matcher.group(0));
                                setIndexForVariable(outputVar, index);
                            } else {
                                Log.d("<SelphID>", inst + " " + command + ": Not overwriting var '" + outputVar + "'");
                            }
                        }
                    } else {
                        Log.d("<SelphID>", inst + " " + command + ": No match found for var '" + dstVar + "' with regex='" + regex + "'");
                    }

                    break;
                }
                // Three-match version of findLineMatch2: each later find() fills 'dst2' and then
                // 'dst3', all through the single 'value' template, and all share the same line
                // index.
                case "findLineMatch3": {
                    String regex = DM.getAttributeFromNodeText(node, path, "regex");

                    findBy = DM.getAttributeFromNodeText(node, path, "mode", true);

                    int index = regexMatchLineWithContent(lineInfo, regex, findBy, locked);

                    if (index != -1) {
                        Log.d("<SelphID>", inst + " " + command + ": Matching regex='" + regex + "'");

                        String rawLine = lineInfo.get(index).text;

                        Pattern pattern = Pattern.compile(regex);
                        Matcher matcher = pattern.matcher(rawLine);

                        String patternString = null;

                        if (matcher.find()) {
                            if (overwrite || variables.get(dstVar) == null) {

                                patternString = DM.getAttributeFromNodeText(node, path, "value");
                                String result = replaceValuePatternWithRegexResult(matcher, patternString, docPath);
                                setValueForVariable(srcVar, rawLine);
                                setOriginalValueForVariable(srcVar, rawLine);
                                setIndexForVariable(srcVar, index);

                                setValueForVariable(dstVar, result);
                                setOriginalValueForVariable(dstVar, matcher.group(0));
                                setIndexForVariable(dstVar, index);
                            } else {
                                patternString = null;
                                Log.d("<SelphID>", inst + " " + command + ": Not overwriting var '" + dstVar + "'");
                            }
                        }

                        if (matcher.find()) {
                            String outputVar = DM.getAttributeFromNodeText(node, path, "dst2");
                            if (overwrite || variables.get(outputVar) == null) {
                                if(patternString == null){
                                    patternString = DM.getAttributeFromNodeText(node, path, "value");
                                }

                                String result = replaceValuePatternWithRegexResult(matcher, patternString, docPath);
                                setValueForVariable(outputVar, result);
                                setOriginalValueForVariable(outputVar, matcher.group(0));
                                setIndexForVariable(outputVar, index);
                            } else {
                                Log.d("<SelphID>", inst + " " + command + ": Not overwriting var '" + outputVar + "'");
                            }
                        }

                        if (matcher.find()) {
                            String outputVar = DM.getAttributeFromNodeText(node, path, "dst3");
                            if (overwrite || variables.get(outputVar) == null) {
                                if(patternString == null){
                                    patternString = DM.getAttributeFromNodeText(node, path, "value");
                                }

                                String result = replaceValuePatternWithRegexResult(matcher, patternString, docPath);
                                setValueForVariable(outputVar, result);
                                setOriginalValueForVariable(outputVar, matcher.group(0));
                                setIndexForVariable(outputVar, index);
                            } else {
                                Log.d("<SelphID>", inst + " " + command + ": Not overwriting var '" + outputVar + "'");
                            }
                        }

                    } else {
                        Log.d("<SelphID>", inst + " " + command + ": No match found for var '" + dstVar + "' with regex='" + regex + "'");
                    }

                    break;
                }
                // One match, many outputs: for k = 1, 2 and so on, 'dstk' is filled from template
                // 'valuek', stopping at the first missing 'dstk'. Each output keeps the whole
                // match as its original and gets the line's index.
                case "findLineMatchMultiple": {

                    String regex = DM.getAttributeFromNodeText(node, path, "regex");

                    findBy = DM.getAttributeFromNodeText(node, path, "mode", true);

                    int index = regexMatchLineWithContent(lineInfo, regex, findBy, locked);

                    if (index != -1) {
                        Log.d("<SelphID>", inst + " " + command + ": Matching regex='" + regex + "'");

                        String rawLine = lineInfo.get(index).text;

                        Pattern pattern = Pattern.compile(regex);
                        Matcher matcher = pattern.matcher(rawLine);

                        if (matcher.find()) {
                            String destination, value;

                            // The source line is claimed and locked as soon as the regex matches,
                            // even if overwrite stops every destination from being written.
                            setValueForVariable(srcVar, rawLine);
                            setOriginalValueForVariable(srcVar, rawLine);
                            setIndexForVariable(srcVar, index);

                            // The numbering must have no gaps: dst1 followed by dst3 stops after
                            // dst1.
                            for (int k = 1; ; k++) {
                                destination = DM.getAttributeFromNodeText(node, path, "dst" + k, true);
                                if (null == destination) {
                                    break;
                                }

                                if (overwrite || variables.get(destination) == null) {
                                    value = DM.getAttributeFromNodeText(node, path,"value" + k);
                                    String result = replaceValuePatternWithRegexResult(matcher, value, docPath);
                                    setValueForVariable(destination, result);
                                    setOriginalValueForVariable(destination, matcher.group(0));
                                    setIndexForVariable(destination, index);
                                } else {
                                    Log.d("<SelphID>", inst + " " + command + ": Not overwriting var '" + destination + "'");
                                }
                            }
                        }
                    } else {
                        Log.d("<SelphID>", inst + " " + command + ": No match found with regex='" + regex + "'");
                    }

                    break;
                }
                // When the variable has a value, this either jumps to 'label' with all variables
                // and locks cleared, or rejects the document by removing every result key of this
                // side and returning "InvalidDocument". Because of the clearing, the code after
                // the label starts from an empty state.
                case "rejectIfValid": {
                    //rejectIfValid(<var>)
                    boolean done = false;
                    if (variables.get(srcVar) != null) {
                        String labelName = DM.getAttributeFromNodeText(node, path, "label", true);
                        if (labelName != null) {
                            int j;
                            // findLabelWithName returns i + 1 when the label is missing. A label
                            // placed directly after this instruction also gives i + 1, so it
                            // counts as not found and the document is rejected.
                            if ((j = findLabelWithName(labelName, program_path, i + 1)) != i + 1) {
                                i = j;
                                done = true;
                                Log.d("<SelphID>", inst + " " + command + ": Jumping to label '" + labelName + "'");
                                clearVMData();
                            }
                        }

                        if (!done) {
                            Log.e("<SelphID>", inst + " " + command + ": Document rejected '" + docPath + "' - Var '" + srcVar + "' found");

                            removeAllObjectsFromSide(docSide, ocrResults);

                            return "InvalidDocument";
                        }
                    }

                    // This log line also runs after a successful jump, just before the continue.
                    Log.d("<SelphID>", inst + " " + command + ": Var '" + srcVar + "' not found");
                    if (done) {
                        //Resume at the label instruction
                        continue;
                    }
                    break;
                }
                // Mirror of rejectIfValid: it fires when the variable has no value. A successful
                // jump here also clears every variable and lock.
                case "rejectIfNotValid": {
                    //rejectIfNotValid(<var>)
                    boolean done = false;
                    if (variables.get(srcVar) == null) {
                        String labelName = DM.getAttributeFromNodeText(node, path, "label", true);
                        if (labelName != null) {
                            int j;
                            if ((j = findLabelWithName(labelName, program_path, i + 1)) != i + 1) {
                                i = j;
                                done = true;
                                Log.d("<SelphID>", inst + " " + command + ": Jumping to label '" + labelName + "'");
                                clearVMData();
                            }
                        }

                        if (!done) {
                            Log.e("<SelphID>", inst + " " + command + ": Document rejected '" + docPath + "' - Var '" + srcVar + "' not found");

                            removeAllObjectsFromSide(docSide, ocrResults);

                            return "InvalidDocument";
                        }
                    }

                    Log.d("<SelphID>", inst + " " + command + ": Var '" + srcVar + "' found");
                    if (done) {
                        //Resume at the label instruction
                        continue;
                    }
                    break;
                }
                // Fires only when neither variable has a value; one valid variable is enough to
                // pass.
                case "rejectIfNotValid2": {
                    //rejectIfNotValid(<var1> <var2>)
                    boolean done = false;
                    String srcVar2 = DM.getAttributeFromNodeText(node, path, "src2");
                    if (variables.get(srcVar) == null && variables.get(srcVar2) == null) {
                        String labelName = DM.getAttributeFromNodeText(node, path, "label", true);
                        if (labelName != null) {
                            int j;
                            if ((j = findLabelWithName(labelName, program_path, i + 1)) != i + 1) {
                                i = j;
                                done = true;
                                Log.d("<SelphID>", inst + " " + command + ": Jumping to label '" + labelName + "'");
                                clearVMData();
                            }
                        }

                        if (!done) {
                            Log.e("<SelphID>", inst + " " + command + ": Document rejected '" + docPath + "' - Vars '" + srcVar + "' and '" + srcVar2 + "' not found");

                            removeAllObjectsFromSide(docSide, ocrResults);

                            return "InvalidDocument";
                        }
                    }

                    Log.d("<SelphID>", inst + " " + command + ": Vars '" + srcVar + "' or '" + srcVar2 + "' found");
                    if (done) {
                        //Resume at the label instruction
                        continue;
                    }
                    break;
                }
                // Fires only when none of the three variables has a value.
                case "rejectIfNotValid3": {
                    //rejectIfNotValid(<var1> <var2> <var3>)
                    boolean done = false;
                    String srcVar2 = DM.getAttributeFromNodeText(node, path, "src2");
                    String srcVar3 = DM.getAttributeFromNodeText(node, path, "src3");
                    if (variables.get(srcVar) == null && variables.get(srcVar2) == null && variables.get(srcVar3) == null) {
                        String labelName = DM.getAttributeFromNodeText(node, path, "label", true);
                        if (labelName != null) {
                            int j;
                            if ((j = findLabelWithName(labelName, program_path, i + 1)) != i + 1) {
                                i = j;
                                done = true;
                                Log.d("<SelphID>", inst + " " + command + ": Jumping to label '" + labelName + "'");
                                clearVMData();
                            }
                        }

                        if (!done) {
                            Log.e("<SelphID>", inst + " " + command + ": Document rejected '" + docPath + "' - Vars '" + srcVar + "', '" + srcVar2 + "' and '" + srcVar3 + "' not found");

                            removeAllObjectsFromSide(docSide, ocrResults);

                            return "InvalidDocument";
                        }
                    }

                    Log.d("<SelphID>", inst + " " + command + ": Vars '" + srcVar + "', '" + srcVar2 + "' or '" + srcVar3 + "' found");
                    if (done) {
                        //Resume at the label instruction
                        continue;
                    }
                    break;
                }
                // Fires only when none of the four variables has a value.
                case "rejectIfNotValid4": {
                    //rejectIfNotValid(<var1> <var2> <var3> <var4>)
                    boolean done = false;
                    String srcVar2 = DM.getAttributeFromNodeText(node, path, "src2");
                    String srcVar3 = DM.getAttributeFromNodeText(node, path, "src3");
                    String srcVar4 = DM.getAttributeFromNodeText(node, path, "src4");

                    if (variables.get(srcVar) == null && variables.get(srcVar2) == null && variables.get(srcVar3) == null && variables.get(srcVar4) == null) {
                        String labelName = DM.getAttributeFromNodeText(node, path, "label", true);
                        if (labelName != null) {
                            int j;
                            if ((j = findLabelWithName(labelName, program_path, i + 1)) != i + 1) {
                                i = j;
                                done = true;
                                Log.d("<SelphID>", inst + " " + command + ": Jumping to label '" + labelName + "'");
                                clearVMData();
                            }
                        }

                        if (!done) {
                            Log.e("<SelphID>", inst + " " + command + ": Document rejected '" + docPath + "' - Vars '" + srcVar + "', '" + srcVar2 + "', '" + srcVar3 + "' and '" + srcVar4 + "' not found");

                            removeAllObjectsFromSide(docSide, ocrResults);

                            return "InvalidDocument";
                        }
                    }

                    Log.d("<SelphID>", inst + " " + command + ": Vars '" + srcVar + "', '" + srcVar2 + "', '" + srcVar3 + "' or '" + srcVar4 + "' found");
                    if (done) {
                        //Resume at the label instruction
                        continue;
                    }
                    break;
                }
                // Finds the unlocked line closest by edit distance to 'content'. This is the only
                // command that feeds the confidence counters.
                case "findLineContent": {

                    if(!overwrite && variables.get(dstVar) != null){
                        Log.d("<SelphID>", inst + " " + command + ": Not overwriting var '" + dstVar + "'");
                        break;
                    }

                    // Without 'threshold', the limit is Integer.MAX_VALUE, so the closest
                    // non-empty unlocked line is taken however different it is. Empty texts have
                    // distance Integer.MAX_VALUE and never pass.
                    float c_threshold = Integer.MAX_VALUE;
                    String threshold;
                    threshold = DM.getAttributeFromNodeText(node, path, "threshold", true);
                    if(threshold != null){
                        c_threshold = Float.parseFloat(threshold);
                    }

                    String content = DM.getAttributeFromNodeText(node, path, "content");

                    int index = findClosestLineWithContent(lineInfo, content, c_threshold, locked);

                    if (index != -1) {
                        Log.d("<SelphID>", inst + " " + command + ": Content '" + content + "' found");
                        setValueForVariable(dstVar, lineInfo.get(index).text);
                        setOriginalValueForVariable(dstVar, lineInfo.get(index).text);
                        setIndexForVariable(dstVar, index);
                    } else {
                        Log.d("<SelphID>", inst + " " + command + ": No line found for var '" + dstVar + "' with content='" + content + "'");
                    }

                    break;
                }
                // Copies a line or a value into dstVar. With a nonzero 'offset' it takes the line
                // that many places after the source's index in sorted order; a leading '+' is
                // removed and "-1" stays negative. With offset 0 it copies the source's value and
                // index.
                case "assignIfValid": {
                    if(!overwrite && variables.get(dstVar) != null){
                        Log.d("<SelphID>", inst + " " + command + ": Not overwriting var '" + dstVar + "'");
                        break;
                    }

                    String offsetstr = DM.getAttributeFromNodeText(node, path, "offset", true);
                    int offset = 0;

                    if (offsetstr != null) {
                        offset = Integer.parseInt(offsetstr.replace("+", ""));
                    }

                    // 'block' defaults to true. "false" or "no" copy the index without locking the
                    // line.
                    boolean block = true;
                    String blk = DM.getAttributeFromNodeText(node, path, "block", true);

                    if(blk != null && (blk.equals("false") || blk.equals("no"))){
                        block = false;
                    }

                    // Offset mode needs a source with an index. If the source has none, dstVar is
                    // left unchanged.
                    if (offset != 0) {
                        Integer val_index = getIndexFromVariable(srcVar);

                        if (val_index == null) {
                            break;
                        }

                        int target_index = val_index + offset;

                        // An out-of-range or already locked target clears 'dstVar', so a stale value
                        // cannot carry over.
                        if(target_index >= 0 && target_index < lineInfo.size()) {
                            if (!locked.contains(target_index)) {
                                String value = lineInfo.get(target_index).text;
                                setValueForVariable(dstVar, value);
                                setOriginalValueForVariable(dstVar, value);
                                setIndexForVariable(dstVar, target_index, block);
                            }else{
                                variables.remove(dstVar);
                                var_indices.remove(dstVar);
                                Log.d("<SelphID>", inst + " " + command + ": Index '" + target_index + "' is already used");
                            }
                        } else {
                            variables.remove(dstVar);
                            var_indices.remove(dstVar);
                            Log.d("<SelphID>", inst + " " + command + ": Index out of bounds (" + target_index + ")");
                        }

                    } else {
                        // A value without an index, such as a constant or a derived value, copies
                        // the value and removes any old index of dstVar, so later offsets from
                        // dstVar fail instead of using an outdated line.
                        String value = getValueFromVariable(srcVar);
                        if (value != null) {
                            setValueForVariable(dstVar, value);
                            setOriginalValueForVariable(dstVar, value);
                            Integer index = var_indices.get(srcVar);

                            if(index != null){
                                setIndexForVariable(dstVar, index, block);
                            }else{
                                var_indices.remove(dstVar);
                            }
                        } else {
                            //Clear variable
                            variables.remove(dstVar);
                            var_indices.remove(dstVar);
                        }
                    }

                    break;
                }
                // Assigns the literal 'value' attribute to dstVar when 'op' applied to the source
                // value and 'param' holds. The source may be null, which only "exists" and the
                // negated ops can satisfy. No index is set.
                case "assignIfContent": {
                    if(!overwrite && variables.get(dstVar) != null){
                        Log.d("<SelphID>", inst + " " + command + ": Not overwriting var '" + dstVar + "'");
                        break;
                    }

                    String target = getValueFromVariable(srcVar);
                    String oper = DM.getAttributeFromNodeText(node, path, "op");
                    String param = DM.getAttributeFromNodeText(node, path, "param", true);

                    String param_value = getValueFromParam(param);

                    boolean result = evaluateOperation(node, path, target, oper, param_value, "");

                    if (result) {
                        String value = DM.getAttributeFromNodeText(node, path, "value");
                        setValueForVariable(dstVar, value);
                        setOriginalValueForVariable(dstVar, value);
                    } else {
                        Log.d("<SelphID>", inst + " " + command + ": Condition not met (" + result + ") for assigning var '" + dstVar + "'");
                    }
                    break;
                }
                // Both conditions must hold. Passing the suffix "2" makes a "distance" op read its
                // limit from 'param2_2' instead of 'param_2'.
                case "assignIfContent2": {
                    if(!overwrite && variables.get(dstVar) != null){
                        Log.d("<SelphID>", inst + " " + command + ": Not overwriting var '" + dstVar + "'");
                        break;
                    }

                    String target = getValueFromVariable(srcVar);

                    String oper = DM.getAttributeFromNodeText(node, path, "op");
                    String param = DM.getAttributeFromNodeText(node, path, "param", true);
                    String param_value = getValueFromParam(param);

                    String oper2 = DM.getAttributeFromNodeText(node, path, "op2");
                    String param2 = DM.getAttributeFromNodeText(node, path, "param2", true);
                    String param2_value = getValueFromParam(param2);

                    boolean result = evaluateOperation(node, path, target, oper, param_value, "");
                    boolean result2 = evaluateOperation(node, path, target, oper2, param2_value, "2");

                    if (result && result2) {
                        String value = DM.getAttributeFromNodeText(node, path, "value");
                        setValueForVariable(dstVar, value);
                        setOriginalValueForVariable(dstVar, value);
                    } else {
                        Log.d("<SelphID>", inst + " " + command + ": Condition not met (" + result + " && " + result2 + ") for assigning var '" + dstVar + "'");
                    }
                    break;
                }
                // All three conditions must hold. The third one reads its "distance" limit from
                // 'param3_2'.
                case "assignIfContent3": {
                    if(!overwrite && variables.get(dstVar) != null){
                        Log.d("<SelphID>", inst + " " + command + ": Not overwriting var '" + dstVar + "'");
                        break;
                    }

                    String target = getValueFromVariable(srcVar);

                    String oper = DM.getAttributeFromNodeText(node, path, "op");
                    String param = DM.getAttributeFromNodeText(node, path, "param", true);
                    String param_value = getValueFromParam(param);

                    String oper2 = DM.getAttributeFromNodeText(node, path, "op2");
                    String param2 = DM.getAttributeFromNodeText(node, path, "param2", true);
                    String param2_value = getValueFromParam(param2);

                    String oper3 = DM.getAttributeFromNodeText(node, path, "op3");
                    String param3 = DM.getAttributeFromNodeText(node, path, "param3", true);
                    String param3_value = getValueFromParam(param3);

                    boolean result = evaluateOperation(node, path, target, oper, param_value, "");
                    boolean result2 = evaluateOperation(node, path, target, oper2, param2_value, "2");
                    boolean result3 = evaluateOperation(node, path, target, oper3, param3_value, "3");

                    if (result && result2 && result3) {
                        String value = DM.getAttributeFromNodeText(node, path, "value");
                        setValueForVariable(dstVar, value);
                        setOriginalValueForVariable(dstVar, value);
                    } else {
                        Log.d("<SelphID>", inst + " " + command + ": Condition not met (" + result + " && " + result2 + " && " + result3 + ") for assigning var '" + dstVar + "'");
                    }
                    break;
                }
                // Snaps the source value to the nearest entry of the comma-separated 'list' within
                // 'threshold'. dstVar keeps the raw source value as its original. Without a
                // threshold, the nearest entry always wins.
                case "assignFromList": {
                    if(!overwrite && variables.get(dstVar) != null){
                        Log.d("<SelphID>", inst + " " + command + ": Not overwriting var '" + dstVar + "'");
                        break;
                    }

                    String target = getValueFromVariable(srcVar);

                    if (null == target) {
                        break;
                    }

                    float lst_threshold = Integer.MAX_VALUE;
                    String lst_threshold_str;
                    lst_threshold_str = DM.getAttributeFromNodeText(node, path, "threshold", true);
                    if(lst_threshold_str != null){
                        lst_threshold = Float.parseFloat(lst_threshold_str);
                    }

                    // Entries are not trimmed, so a space after a comma becomes part of the next
                    // option.
                    String list_str = DM.getAttributeFromNodeText(node, path, "list");
                    String[] list_of_options = list_str.split(Pattern.quote(","));

                    String value = getValueFromList(target, list_of_options, lst_threshold);

                    if (null != value) {
                        if (!target.equals(value)) {
                            Log.d("<SelphID>", inst + " " + command + ": Better match found '" + target + "' -> '" + value + "'");
                        }

                        setValueForVariable(dstVar, value);
                        setOriginalValueForVariable(dstVar, target);

                    } else {
                        Log.d("<SelphID>", inst + " " + command + ": No match found for value '" + target + "' in list");
                    }
                    break;
                }
                // Applies the regex to a variable's value instead of to a line. The outputs get no
                // index, and no line is locked.
                case "matchIfValid": {

                    String target = getValueFromVariable(srcVar);

                    if(target == null){
                        break;
                    }

                    String regex = DM.getAttributeFromNodeText(node, path, "regex");

                    Pattern pattern = Pattern.compile(regex);
                    Matcher matcher = pattern.matcher(target);

                    String patternString;

                    if(matcher.find()){
                        Log.d("<SelphID>", inst + " " + command + ": Matching regex='" + regex + "'");

                        if (overwrite || variables.get(dstVar) == null) {
                            patternString = DM.getAttributeFromNodeText(node, path, "value");
                            String result = replaceValuePatternWithRegexResult(matcher, patternString, docPath);
                            setValueForVariable(dstVar, result);
                            setOriginalValueForVariable(dstVar, matcher.group(0));
                        } else {
                            Log.d("<SelphID>", inst + " " + command + ": Not overwriting var '" + dstVar + "'");
                        }
                    } else {
                        Log.d("<SelphID>", inst + " " + command + ": No match found for var '" + dstVar + "' with regex='" + regex + "'");
                    }

                    break;
                }
                // Same two-find scheme as findLineMatch2, but over the variable's value. 'found'
                // records whether either find succeeded, for the log only.
                case "matchIfValid2": {

                    String target = getValueFromVariable(srcVar);

                    if(target == null){
                        break;
                    }

                    String regex = DM.getAttributeFromNodeText(node, path, "regex");

                    Pattern pattern = Pattern.compile(regex);
                    Matcher matcher = pattern.matcher(target);

                    String patternString = null;

                    boolean found = false;

                    if(matcher.find()){
                        Log.d("<SelphID>", inst + " " + command + ": Matching regex='" + regex + "'");

                        found = true;

                        if (overwrite || variables.get(dstVar) == null) {
                            patternString = DM.getAttributeFromNodeText(node, path, "value");
                            String result = replaceValuePatternWithRegexResult(matcher, patternString, docPath);
                            setValueForVariable(dstVar, result);
                            setOriginalValueForVariable(dstVar, matcher.group(0));
                        } else {
                            patternString = null;
                            Log.d("<SelphID>", inst + " " + command + ": Not overwriting var '" + dstVar + "'");
                        }
                    }

                    if(matcher.find()){
                        String outputVar = DM.getAttributeFromNodeText(node, path, "dst2");

                        if (overwrite || variables.get(outputVar) == null) {

                            if(patternString == null) {
                                patternString = DM.getAttributeFromNodeText(node, path, "value");
                            }

                            String result = replaceValuePatternWithRegexResult(matcher, patternString, docPath);
                            setValueForVariable(outputVar, result);
                            setOriginalValueForVariable(outputVar, matcher.group(0));
                        } else {
                            Log.d("<SelphID>", inst + " " + command + ": Not overwriting var '" + outputVar + "'");
                        }

                        found = true;
                    }

                    if(!found){
                        Log.d("<SelphID>", inst + " " + command + ": No match found for var '" + dstVar + "' with regex='" + regex + "'");
                    }

                    break;
                }
                // Same three-find scheme as findLineMatch3, over the variable's value and without
                // indices.
                case "matchIfValid3": {

                    String target = getValueFromVariable(srcVar);

                    if(target == null){
                        break;
                    }

                    String regex = DM.getAttributeFromNodeText(node, path, "regex");

                    Pattern pattern = Pattern.compile(regex);
                    Matcher matcher = pattern.matcher(target);

                    String patternString = null;

                    boolean found = false;

                    if(matcher.find()){
                        Log.d("<SelphID>", inst + " " + command + ": Matching regex='" + regex + "'");

                        found = true;

                        if (overwrite || variables.get(dstVar) == null) {

                            patternString = DM.getAttributeFromNodeText(node, path, "value");
                            String result = replaceValuePatternWithRegexResult(matcher, patternString, docPath);
                            setValueForVariable(dstVar, result);
                            setOriginalValueForVariable(dstVar, matcher.group(0));
                        } else {
                            patternString = null;
                            Log.d("<SelphID>", inst + " " + command + ": Not overwriting var '" + dstVar + "'");
                        }
                    }

                    if(matcher.find()){
                        String outputVar = DM.getAttributeFromNodeText(node, path, "dst2");

                        if (overwrite || variables.get(outputVar) == null) {

                            if(patternString == null) {
                                patternString = DM.getAttributeFromNodeText(node, path, "value");
                            }

                            String result = replaceValuePatternWithRegexResult(matcher, patternString, docPath);
                            setValueForVariable(outputVar, result);
                            setOriginalValueForVariable(outputVar, matcher.group(0));
                        } else {
                            Log.d("<SelphID>", inst + " " + command + ": Not overwriting var '" + outputVar + "'");
                        }

                        found = true;
                    }

                    if(matcher.find()){
                        String outputVar = DM.getAttributeFromNodeText(node, path, "dst3");

                        if (overwrite || variables.get(outputVar) == null) {

                            if(patternString == null) {
                                patternString = DM.getAttributeFromNodeText(node, path, "value");
                            }

                            String result = replaceValuePatternWithRegexResult(matcher, patternString, docPath);
                            setValueForVariable(outputVar, result);
                            setOriginalValueForVariable(outputVar, matcher.group(0));
                        } else {
                            Log.d("<SelphID>", inst + " " + command + ": Not overwriting var '" + outputVar + "'");
                        }

                        found = true;
                    }

                    if(!found){
                        Log.d("<SelphID>", inst + " " + command + ": No match found for var '" + dstVar + "' with regex='" + regex + "'");
                    }

                    break;
                }
                // Same 'dstk'/'valuek' loop as findLineMatchMultiple, applied to a variable's
                // value. No index is set and no line is locked.
                case "matchIfValidMultiple": {

                    String target = getValueFromVariable(srcVar);

                    if(target == null){
                        break;
                    }

                    String regex = DM.getAttributeFromNodeText(node, path, "regex");

                    Pattern pattern = Pattern.compile(regex);
                    Matcher matcher = pattern.matcher(target);

                    String patternString;

                    if(matcher.find()){
                        Log.d("<SelphID>", inst + " " + command + ": Matching regex='" + regex + "'");

                        int k = 1;
                        for(; ; k++){
                            String outputVar = DM.getAttributeFromNodeText(node, path, "dst" + k, true);

                            if(null == outputVar){
                                break;
                            }

                            if (overwrite || variables.get(outputVar) == null) {
                                patternString = DM.getAttributeFromNodeText(node, path, "value" + k);
                                String result = replaceValuePatternWithRegexResult(matcher, patternString, docPath);
                                setValueForVariable(outputVar, result);
                                setOriginalValueForVariable(outputVar, matcher.group(0));
                            } else {
                                Log.d("<SelphID>", inst + " " + command + ": Not overwriting var '" + outputVar + "'");
                            }
                        }
                    } else {
                        Log.d("<SelphID>", inst + " " + command + ": No match found for var '" + srcVar + "' with regex='" + regex + "'");
                    }

                    break;
                }
                // Replaces 'content' with 'replace' inside the source value. With 'threshold',
                // only the single best approximate window is replaced; without it, every exact
                // occurrence is replaced.
                case "replaceIfValid": {
                    if(!overwrite && variables.get(dstVar) != null){
                        Log.d("<SelphID>", inst + " " + command + ": Not overwriting var '" + dstVar + "'");
                        break;
                    }

                    String ocr = getValueFromVariable(srcVar);
                    if (null == ocr) {
                        break;
                    }

                    String scc = DM.getAttributeFromNodeText(node, path,"content");
                    String rpl = DM.getAttributeFromNodeText(node, path,"replace");
                    String thd = DM.getAttributeFromNodeText(node, path,"threshold", true);

                    // An attribute that starts with "$" names a variable instead, with the "$"
                    // removed. If that variable is unset, the instruction ends without writing.
                    if(scc.startsWith("$")) {
                        scc = getValueFromVariable(scc.substring(1));
                        if(scc == null){
                            break;
                        }
                    }

                    if(rpl.startsWith("$")) {
                        rpl = getValueFromVariable(rpl.substring(1));
                        if(rpl == null){
                            break;
                        }
                    }

                    String r;

                    // A threshold below 1 is a share of the content's length. For example, 0.2
                    // with a five-character content allows one edit.
                    if(null != thd){
                        float f_thd = Float.parseFloat(thd);
                        r = replaceDistance(ocr, scc, rpl, f_thd);
                    }else {
                        r = ocr.replace(scc, rpl);
                    }

                    r = r.trim();

                    // The comparison is made after trim, so a change that only trims still counts.
                    // When nothing changed, 'dstVar' is not assigned at all, even if it differs from
                    // 'src'.
                    if(ocr.equals(r)){
                        //Value hasn't changed do nothing
                        Log.d("<SelphID>", inst + " " + command + ": No change");
                    }else {
                        setValueForVariable(dstVar, r);
                        setOriginalValueForVariable(dstVar, ocr);
                    }

                    break;
                }
                // When overwrite is off, appending to an already set dstVar is blocked, so only
                // the first piece is ever written.
                case "concatenateIfValid": {
                    if(!overwrite && variables.get(dstVar) != null){
                        Log.d("<SelphID>", inst + " " + command + ": Not overwriting var '" + dstVar + "'");
                        break;
                    }

                    String instr_content = getValueFromVariable(srcVar);
                    if(null == instr_content){
                        break;
                    }

                    // Appends to the current value of 'dstVar'. An unset 'dstVar' starts empty.
                    String s1 = getValueFromVariableOrDefault(dstVar, "");
                    String prefix = DM.getAttributeFromNodeText(node, path, "prefix", true);
                    if(prefix == null) {
                        prefix = "";
                    }
                    String suffix = DM.getAttributeFromNodeText(node, path, "suffix", true);
                    if(suffix == null) {
                        suffix = "";
                    }

                    // Only the exact two-character text backslash-n stands for a newline; it
                    // becomes the platform line separator.
                    if(prefix.equals("\\n")){
                        prefix = System.getProperty("line.separator");
                    }

                    if(suffix.equals("\\n")){
                        suffix = System.getProperty("line.separator");
                    }

                    String s2 = s1 + prefix + instr_content + suffix;

                    // s2 equals s1 only when prefix, content and suffix are all empty.
                    if(s1.equals(s2)) {
                        Log.d("<SelphID>", inst + " " + command + ": No change");
                    }else{
                        setValueForVariable(dstVar, s2);
                        setOriginalValueForVariable(dstVar, s2);
                        // The joined text no longer matches a single line, so -1 removes any index
                        // dstVar had. Offsets and findLineFrom based on it then fail.
                        setIndexForVariable(dstVar, -1);
                    }

                    break;
                }
                // Splits the source by the literal 'by' text (Pattern.quote turns off its regex
                // meaning) into the trimmed 'dst1' and 'dst2'; any extra parts are ignored. For
                // example, "A, B, C" split by "," gives "A" and "B". String.split drops trailing
                // empty parts, so "A," gives one part and nothing is set.
                case "splitIfValid2":{
                    String value = getValueFromVariable(srcVar);
                    if(null == value){
                        break;
                    }

                    String splitter = DM.getAttributeFromNodeText(node, path, "by");

                    String[] tokens = value.split(Pattern.quote(splitter));

                    if(tokens.length >= 2) {
                        String v1 = DM.getAttributeFromNodeText(node, path, "dst1");
                        String v2 = DM.getAttributeFromNodeText(node, path, "dst2");

                        // When overwrite is off, both targets must be unset; one set target blocks
                        // both.
                        if (overwrite || (variables.get(v1) == null && variables.get(v2) == null)) {
                            String value1 = tokens[0].trim();
                            String value2 = tokens[1].trim();
                            setValueForVariable(v1, value1);
                            setValueForVariable(v2, value2);
                            setOriginalValueForVariable(v1, value);
                            setOriginalValueForVariable(v2, value);
                        }else{
                            Log.d("<SelphID>", inst + " " + command + ": Not overwriting vars '" + v1 + "' and '" + v2 + "'");
                        }
                    }else{
                        Log.d("<SelphID>", inst + " " + command + ": Split string '" + srcVar + "' by '" + splitter + "' has fewer than 2 parts");
                    }

                    break;
                }
                // Three-part version of splitIfValid2. All three targets keep the whole source
                // text as their original.
                case "splitIfValid3": {
                    String value = getValueFromVariable(srcVar);
                    if(null == value){
                        break;
                    }

                    String splitter = DM.getAttributeFromNodeText(node, path, "by");

                    String[] tokens = value.split(Pattern.quote(splitter));

                    if(tokens.length >= 3) {
                        String v1 = DM.getAttributeFromNodeText(node, path, "dst1");
                        String v2 = DM.getAttributeFromNodeText(node, path, "dst2");
                        String v3 = DM.getAttributeFromNodeText(node, path, "dst3");

                        if (overwrite || (variables.get(v1) == null && variables.get(v2) == null && variables.get(v3) == null)) {
                            String value1 = tokens[0].trim();
                            String value2 = tokens[1].trim();
                            String value3 = tokens[2].trim();
                            setValueForVariable(v1, value1);
                            setValueForVariable(v2, value2);
                            setValueForVariable(v3, value3);
                            setOriginalValueForVariable(v1, value);
                            setOriginalValueForVariable(v2, value);
                            setOriginalValueForVariable(v3, value);
                        }else{
                            Log.d("<SelphID>", inst + " " + command + ": Not overwriting vars '" + v1 + "', '" + v2 + "' and '" + v3 + "'");
                        }
                    }else{
                        Log.d("<SelphID>", inst + " " + command + ": Split string '" + srcVar + "' by '" + splitter + "' has fewer than 3 parts");
                    }

                    break;
                }
                // Applies the comma-separated 'op' codes from left to right, each to the result of
                // the one before. For example, "N,T" on " 2O1 " first turns look-alike letters
                // into digits, giving " 201 ", and then trims it to "201".
                case "modifyIfValid": {
                    if(!overwrite && variables.get(dstVar) != null){
                        Log.d("<SelphID>", inst + " " + command + ": Not overwriting var '" + dstVar + "'");

                        break;
                    }

                    String instr_content = getValueFromVariable(srcVar);
                    if(null == instr_content){
                        break;
                    }

                    String[] opt_list;
                    String op = DM.getAttributeFromNodeText(node, path, "op");
                    // Codes are not trimmed, so "N, T" treats " T" as an unknown code.
                    opt_list = op.split(Pattern.quote(","));

                    String result = instr_content;
                    String old_result;

                    for(String opt : opt_list){

                        old_result = result;

                        boolean operation = true;

                        switch(opt){
                            // For example, "m4x" first becomes "mAx" as digits turn into capitals,
                            // then "MAX" as lower-case letters turn into capitals.
                            case "U": //To uppercase

                                result = replaceOpticallySimilarNumbersWithLetters(result, true);
                                result = replaceOpticallySimilarLowerLettersWithUpperLetters(result);

                                break;

                            // For example, "M0N" first becomes "MoN" as digits turn into
                            // lower-case look-alikes, then "mon" as capitals turn into lower case.
                            case "L":

                                result = replaceOpticallySimilarNumbersWithLetters(result, false);
                                result = replaceOpticallySimilarUpperLettersWithLowerLetters(result);

                                break;

                            // Each word is rewritten according to its class from
                            // classifyWordByUpperOrLowerLetters; see
                            // forceOpticallyCapitalizeWords.
                            case "C":

                                result = forceOpticallyCapitalizeWords(result);

                                break;

                            // For example, "ABCC" becomes "ABC". Only one letter of the pair is
                            // removed, and only for ASCII letters.
                            case "RD": //Remove 2 consecutive same letters at the end

                                result = removeDoubleLettersAtTheEnd(result);

                                break;

                            // Rewrites the first date found into day/month/year order with a
                            // numeric month; the first segment of docPath picks the month table.
                            // Text with no recognised date passes through unchanged.
                            case "D": //To date

                                result = transformStringToDate(result, docPath);

                                break;

                            // For example, "1O5" becomes "105".
                            case "N":

                                result = replaceOpticallySimilarLettersWithNumbers(result);

                                break;

                            // Only the whole string is trimmed; spaces inside are kept.
                            case "T": //Trim

                                result = result.trim();

                                break;

                            // Unknown codes are logged and skipped, and the remaining codes still
                            // run.
                            default:

                                operation = false;

                                Log.d("<SelphID>", inst + " " + command + ": Operation '" + opt + "' not recognized");
                                break;
                        }

                        if(operation) {
                            if(old_result.equals(result)){
                                Log.d("<SelphID>", inst + " " + command + ": Operation '" + opt + "' performed");
                            }else {
                                Log.d("<SelphID>", inst + " " + command + ": Operation '" + opt + "' performed ('" + old_result + "' -> '" + result + "')");
                            }
                        }
                    }

                    // 'dstVar' is set even when no operation changed the text.
                    setValueForVariable(dstVar, result);
                    setOriginalValueForVariable(dstVar, instr_content);
                    break;
                }
                // Jumps forward to the label named by 'dst' (or by 'src') when srcVar has no
                // value. Unlike the reject commands, a jump keeps all variables and locks.
                case "jumpIfNotValid": {
                    int j;
                    //jumpIfNotValid(var1 label)
                    if (variables.get(srcVar) == null) {
                        // Here 'dstVar' holds the label name ('dst', or 'src' when 'dst' is missing).
                        // If the label is missing, or is the very next instruction, execution
                        // simply goes on with i + 1.
                        if ((j = findLabelWithName(dstVar, program_path, i + 1)) != i + 1) {
                            i = j;
                            Log.d("<SelphID>", inst + " " + command + ": Jumping to label '" + dstVar + "'");
                            continue;
                        }
                        break;
                    }
                    break;
                }
                // Jumps when srcVar has a value. When 'dst' is missing, src doubles as the label
                // name, so the tested variable and the label share one name.
                case "jumpIfValid": {
                    int j;
                    //jumpIfValid(var1 label)
                    if (variables.get(srcVar) != null) {
                        if ((j = findLabelWithName(dstVar, program_path, i + 1)) != i + 1) {
                            i = j;
                            Log.d("<SelphID>", inst + " " + command + ": Jumping to label '" + dstVar + "'");
                            continue;
                        }
                        break;
                    }
                    break;
                }
                // Jumps only when both variables have values.
                case "jumpIfValid2": {
                    int j;
                    //jumpIfValid(var1 var2 label)
                    String srcVar2 = DM.getAttributeFromNodeText(node, path,"src2");
                    if (variables.get(srcVar) != null && variables.get(srcVar2) != null) {
                        if ((j = findLabelWithName(dstVar, program_path, i + 1)) != i + 1) {
                            i = j;
                            Log.d("<SelphID>", inst + " " + command + ": Jumping to label '" + dstVar + "'");
                            continue;
                        }
                        break;
                    }
                    break;
                }
                // Unconditional forward jump. The label name comes from 'dst', or from 'src' when
                // 'dst' is missing.
                case "jump": {
                    int j;
                    //jump(label)
                    if ((j = findLabelWithName(dstVar, program_path, i + 1)) != i + 1) {
                        i = j;
                        Log.d("<SelphID>", inst + " " + command + ": Jumping to label '" + dstVar + "'");
                        continue;
                    }
                    break;
                }
                // A label does nothing when it is reached. findLabelWithName finds it by its 'src'
                // attribute.
                case "label": {
                    //label(<name>)
                    Log.d("<SelphID>", inst + " " + command + ": " + srcVar);
                    break;
                }
                // The region is given as x, y, w, h in the same scaled units as the boxes. The
                // first unlocked line, in sorted order, that lies fully inside it is taken. A
                // missing or non-numeric coordinate makes parseFloat throw.
                case "findLineInside": {

                    if(!overwrite && variables.get(dstVar) != null){
                        Log.d("<SelphID>", inst + " " + command + ": Not overwriting var '" + dstVar + "'");
                        break;
                    }

                    float x = Float.parseFloat(DM.getAttributeFromNodeText(node, path,"x"));
                    float y = Float.parseFloat(DM.getAttributeFromNodeText(node, path,"y"));
                    float w = Float.parseFloat(DM.getAttributeFromNodeText(node, path,"w"));
                    float h = Float.parseFloat(DM.getAttributeFromNodeText(node, path,"h"));

                    int index = findLineInRegion(lineInfo, x, y, w, h, true, locked);

                    if (index != -1) {
                        String value = lineInfo.get(index).text;
                        setValueForVariable(dstVar, value);
                        setOriginalValueForVariable(dstVar, value);
                        setIndexForVariable(dstVar, index);
                    } else {
                        Log.d("<SelphID>", inst + " " + command + ": Line not found in region {" + String.format("x=%.3f y=%.3f w=%.3f h=%.3f", x, y, w, h) + "}");
                    }

                    break;
                }
                // A line fully inside the region is preferred. Only when there is none does the
                // first line that merely overlaps the region count.
                case "findLineIntersecting": {

                    if(!overwrite && variables.get(dstVar) != null){
                        Log.d("<SelphID>", inst + " " + command + ": Not overwriting var '" + dstVar + "'");
                        break;
                    }

                    float x = Float.parseFloat(DM.getAttributeFromNodeText(node, path,"x"));
                    float y = Float.parseFloat(DM.getAttributeFromNodeText(node, path,"y"));
                    float w = Float.parseFloat(DM.getAttributeFromNodeText(node, path,"w"));
                    float h = Float.parseFloat(DM.getAttributeFromNodeText(node, path,"h"));

                    int index = findLineInRegion(lineInfo, x, y, w, h, true, locked); //try to get a complete one first

                    if (index == -1) {
                        index = findLineInRegion(lineInfo, x, y, w, h, false, locked);
                    }

                    if(index != -1){
                        String value = lineInfo.get(index).text;
                        setValueForVariable(dstVar, value);
                        setOriginalValueForVariable(dstVar, value);
                        setIndexForVariable(dstVar, index);
                    }else{
                        Log.d("<SelphID>", inst + " " + command + ": Line not found intersecting region {" + String.format("x=%.3f y=%.3f w=%.3f h=%.3f", x, y, w, h) + "}");
                    }

                    break;
                }
                // Searches from the line of an indexed source variable toward one edge of the
                // page. A source that has a value but no index ends the instruction.
                case "findLineFrom": {

                    if(!overwrite && variables.get(dstVar) != null){
                        Log.d("<SelphID>", inst + " " + command + ": Not overwriting var '" + dstVar + "'");
                        break;
                    }

                    // A '$_' constant has no index and ends the instruction here.
                    Integer index = getIndexFromVariable(srcVar);

                    if (null == index) {
                        break;
                    }

                    FPhiSelphIDOCRTextInfo baseLine = lineInfo.get(index);

                    // For now, x, y, w and h hold left, top, right and bottom. The switch moves
                    // one edge to the page border, and the two subtractions below turn right and
                    // bottom into width and height.
                    float x = baseLine.left;
                    float y = baseLine.top;
                    float w = baseLine.right;
                    float h = baseLine.bottom;

                    String dir = DM.getAttributeFromNodeText(node, path,"direction");

                    if (dir == null) {
                        Log.e("<SelphID>", inst + " " + command + ": You must provide a direction");
                        throw new AssertionError("You must provide a direction");
                    }

                    switch(dir){
                        // TOP example: a base box with left 0.1, top 0.4, right 0.5 and bottom
                        // 0.45 gives the region x 0.1, y 0, w 0.4, h 0.4, the strip above the base
                        // that is as wide as the base.
                        case "TOP":{
                            h = y;
                            y = 0;
                            break;
                        }
                        case "BOTTOM": {
                            y = h;
                            h = 1;
                            break;
                        }
                        // LEFT keeps the base's vertical span and reaches from the page's left
                        // edge to the base's left edge.
                        case "LEFT": {
                            w = x;
                            x = 0;
                            break;
                        }
                        case "RIGHT": {
                            x = w;
                            w = 1;
                            break;
                        }
                        default:
                        {
                            Log.e("<SelphID>", inst + " " + command + ": Invalid direction '" + dir + "'");
                            throw new AssertionError("Invalid direction '" + dir + "'");
                        }
                    }

                    // After these lines, w and h are sizes rather than edges, as
                    // findLineInRegionClosestTo expects.
                    w -= x;
                    h -= y;

                    // Among the unlocked lines, other than the base, that overlap the region,
                    // picks the one whose top (for TOP or BOTTOM) or left edge (for LEFT or RIGHT)
                    // is nearest to the base's.
                    int found = findLineInRegionClosestTo(index, dir, lineInfo, x, y, w, h, locked);

                    if (found != -1) {
                        Log.d("<SelphID>", inst + " " + command + ": Line found " + dir + " from '" + baseLine.text + "' (ind: " + index + ")");
                        String value = lineInfo.get(found).text;
                        setValueForVariable(dstVar, value);
                        setOriginalValueForVariable(dstVar, value);
                        setIndexForVariable(dstVar, found);
                    } else {
                        Log.d("<SelphID>", inst + " " + command + ": Line not found in region {" + String.format("x=%.3f y=%.3f w=%.3f h=%.3f", x, y, w, h) + "}");
                    }

                    break;
                }
                // An unknown command stops the run with an AssertionError.
                default:
                    throw new AssertionError("Command '" + command + "' not defined");
            }

            i++;
        }

        //All instructions have been executed. Check for fix dates
        fixDates(docSide, ocrResults, ocrResultsBB);

        // Confidence is the share of characters matched in findLineContent lookups. For example,
        // 40 characters checked with 3.5 weighted wrong give 0.9125, and -1 means nothing was
        // checked. It is only logged.
        float confidence = -1.0f;

        if(totalCharsChecked > 0){
            confidence = 1.0f - totalCharsWrong / totalCharsChecked;
        }

        Log.v("<SelphID>", "Confidence: " + confidence + " (Total chars tested: " + totalCharsChecked + " - Wrong chars: " + totalCharsWrong + ")");

        return null;
    }

    /**
     * Reverses the three '/'-separated parts, turning "dd/mm/yyyy" into "yyyy/mm/dd" and back. A
     * string without exactly three parts is returned unchanged, so applying this twice gives back
     * the input.
     */
    private String swapDateParts(String nval){
        if(nval == null){
            return null;
        }

        String[] nvals = nval.split("/");
        if(nvals.length != 3){
            return nval;
        }

        return nvals[2] + "/" + nvals[1] + "/" + nvals[0];
    }

    /**
     * Puts the four date fields of a side into order: birth, issue, renewal, expiry. The dates are
     * turned year-first so that plain string comparison orders them. A selection sort then runs
     * over the non-null slots while null slots stay where they are, and the bounding boxes move
     * with their dates. Only keys already present in results are written back.
     */
    private void fixDates(String side, HashMap<String, String> results, HashMap<String, FPhiSelphIDOCRTextInfo> resultsbb){
        String base = side + "/ML";
        String DoB_k = base + "/" + "DateOfBirth";
        String DoI_k = base + "/" + "DateOfIssue";
        String DoR_k = base + "/" + "DateOfRenewal";
        String DoE_k = base + "/" + "DateOfExpiry";

        String DoB = results.get(DoB_k);
        String DoI = results.get(DoI_k);
        String DoR = results.get(DoR_k);
        String DoE = results.get(DoE_k);

        // String order matches time order only when every date has the zero-padded "dd/mm/yyyy"
        // shape. Other shapes are compared as raw text.
        DoB = swapDateParts(DoB);
        DoI = swapDateParts(DoI);
        DoR = swapDateParts(DoR);
        DoE = swapDateParts(DoE);

        boolean done = false;

        //Build resulting set
        String[] ret = {DoB, DoI, DoR, DoE};

        //Build bounding boxes
        FPhiSelphIDOCRTextInfo[] ind = {resultsbb.get(DoB_k), resultsbb.get(DoI_k), resultsbb.get(DoR_k), resultsbb.get(DoE_k)};

        //Sort elements
        for(int i = 0; i < ret.length - 1; i++){

            // A null slot is skipped both as the target and as a candidate, so values only move
            // between non-null slots.
            if(ret[i] == null){
                continue;
            }

            int mi = i;
            String mr = ret[i];
            for(int j = i + 1; j < ret.length; j++){

                if(ret[j] == null){
                    continue;
                }

                if(ret[j].compareTo(mr) < 0){
                    mr = ret[j];
                    mi = j;
                }
            }

            // For example, when only birth and expiry are set and the expiry text sorts earlier,
            // the two values and their boxes trade places.
            if(mi != i){
                String aux = ret[i];
                ret[i] = ret[mi];
                ret[mi] = aux;

                FPhiSelphIDOCRTextInfo aux2 = ind[i];
                ind[i] = ind[mi];
                ind[mi] = aux2;

                done = true;
            }
        }

        // Nothing is written when the dates were already in order.
        if(done){
            //Put new values in OCR and bounding boxes
            String date;
            try{
                lockOCR.acquire();
            }catch(InterruptedException ignored) {
            }

            // Swapping back restores the day-first form. A key that is present with a null value
            // stays null, because null slots never receive a value.
            if(results.containsKey(DoB_k)) {
                date = swapDateParts(ret[0]);
                results.put(DoB_k, date);
            }

            if(results.containsKey(DoI_k)) {
                date = swapDateParts(ret[1]);
                results.put(DoI_k, date);
            }

            if(results.containsKey(DoR_k)) {
                date = swapDateParts(ret[2]);
                results.put(DoR_k, date);
            }

            if(results.containsKey(DoE_k)) {
                date = swapDateParts(ret[3]);
                results.put(DoE_k, date);
            }

            if(results.containsKey(DoB_k)) {
                resultsbb.put(DoB_k, ind[0]);
            }

            if(results.containsKey(DoI_k)) {
                resultsbb.put(DoI_k, ind[1]);
            }

            if(results.containsKey(DoR_k)) {
                resultsbb.put(DoR_k, ind[2]);
            }

            if(results.containsKey(DoE_k)) {
                resultsbb.put(DoE_k, ind[3]);
            }

            lockOCR.release();

            Log.d("<SelphID>", "Date values fixed");
        }
    }

    /**
     * Keeps an entry when its pixel width is greater than its pixel height; for example, 120 x 30
     * px passes and 30 x 120 px fails. Texts under three characters always pass, whatever their
     * shape.
     */
    private boolean isHorizontal(FPhiSelphIDOCRTextInfo elem){
        float pagew = elem.right - elem.left;
        float pageh = elem.bottom - elem.top;

        float rw = pagew * documentWidth;
        float rh = pageh * documentHeight;

        return elem.text.length() < 3 || rw > rh;
    }

    /**
     * Empties the per-run maps and the lock set, but not lineInfo or the confidence counters, so
     * searches after a reject jump see every line unlocked again.
     */
    private void clearVMData(){
        variables.clear();
        var_indices.clear();
        locked.clear();
        variables_original.clear();
    }

    /**
     * Returns the option nearest to target within threshold, or null. A threshold below 1 is a
     * distance scaled to 0..1, so 0.25 allows one edit in four characters; from 1 upward it is an
     * absolute edit count. The small margin lets a distance exactly equal to the threshold match,
     * and ties keep the earlier option.
     */
    private String getValueFromList(String target, String[] options, float threshold){
        String value = null;

        float min_distance = threshold + 0.000001f;

        if(threshold < 1.0f){

            for(String option : options){
                float n = levenshteinDistance01(target, option);
                if (n < min_distance) {
                    min_distance = n;
                    value = option;
                }
            }
        }else{

            for(String option : options){
                float n = levenshteinDistance(target, option);
                if (n < min_distance) {
                    min_distance = n;
                    value = option;
                }
            }
        }

        return value;
    }

    /**
     * Builds full-width horizontal strips of equal height, one per string and in order. For
     * example, three strings give bands 0 to 0.33, 0.33 to 0.67 and 0.67 to 1. An empty array
     * gives an empty list.
     */
    private ArrayList<FPhiSelphIDOCRTextInfo> generateLineInfoFromArrayString(String[] result){
        ArrayList<FPhiSelphIDOCRTextInfo> resultInfo = new ArrayList<>();

        int max_detected_elements = result.length;

        float delta = 1.0f / max_detected_elements;

        float cy = 0.0f, ny = delta;

        for(String res : result) {
            FPhiSelphIDOCRTextInfo aux = new FPhiSelphIDOCRTextInfo(0, cy, 1.0f, ny, res);
            resultInfo.add(aux);
            cy += delta;
            ny += delta;
        }

        return resultInfo;
    }

    /**
     * Deletes every key of results whose first '/'-separated part equals side, such as
     * "front/ML/Name" for side "front". assignResult keys are only removed if they happen to start
     * with the side.
     */
    private void removeAllObjectsFromSide(String side, HashMap<String, String> results){

        try{
            lockOCR.acquire();
        }catch(InterruptedException ignored) {
        }

        // Keys are collected first, because removing entries while iterating over the key set
        // would throw ConcurrentModificationException.
        ArrayList<String> toBeDeleted = new ArrayList<>(results.size());

        for (String key : results.keySet()) {
            if(key.split("/")[0].equals(side)) {
                toBeDeleted.add(key);
            }
        }

        for (String key : toBeDeleted) {
            results.remove(key);
        }

        lockOCR.release();
    }

    /**
     * For example, "ABCC" becomes "ABC" and "ABCCC" becomes "ABCC". Repeated digits and accented
     * letters are kept.
     */
    private String removeDoubleLettersAtTheEnd(String source){
        //Check if the last two letters are the same
        if(source.length() < 2){
            return source;
        }

        char lastChar = source.charAt(source.length() - 1);
        char beforeLastChar = source.charAt(source.length() - 2);

        if(lastChar != beforeLastChar) {
            return source;
        }

        //Check if character is an ASCII letter
        if((lastChar >= 'A' && lastChar <= 'Z') || (lastChar >= 'a' && lastChar <= 'z')){
            source = source.substring(0, source.length() - 1);
        }

        return source;
    }

    /**
     * Tries four shapes in order, each allowing one optional space, '.', ',', '-' or '/' between
     * the parts. It returns the first match rebuilt with '/' separators in day/month/year order,
     * dropping any text around the match. A three-letter month such as "ENE" becomes "01". The
     * docType argument receives docPath.
     */
    private String transformStringToDate(String source, String docType){
        String string_date = source;
        String divider   = "(?:"+Pattern.quote(" ")+"|"+Pattern.quote(".")+"|"+Pattern.quote(",")+"|"+Pattern.quote("-")+"|"+Pattern.quote("/")+")?";
        String dd_regex  = "([0-9]{2})"+divider;
        String mm_regex  = "([A-Za-z0-9]{3})"+divider;
        String yyyy_regex = "([0-9]{4})";

        Pattern pattern = Pattern.compile(dd_regex +mm_regex +yyyy_regex);
        Matcher matcher = pattern.matcher(string_date);

        //Match DD-MMM-YYYY patterns
        if (matcher.find()) {
            String day = matcher.group(1);
            String month = matcher.group(2);
            String year = matcher.group(3);

            month = transformToMonthNumber(month, docType);

            string_date = day + "/" + month + "/" + year;

            return string_date;
        }

        // Second shape: four digits, three characters, two digits. The output puts the last group
        // first, so year-first input comes out day-first with a numeric month.
        dd_regex  = "([0-9]{4})"+divider;
        mm_regex   = "([A-Za-z0-9]{3})"+divider;
        yyyy_regex = "([0-9]{2})";

        pattern = Pattern.compile(dd_regex +mm_regex +yyyy_regex);
        matcher = pattern.matcher(string_date);

        //Match YYYY-MMM-DD patterns
        if (matcher.find()) {
            String day = matcher.group(1);
            String month = matcher.group(2);
            String year = matcher.group(3);

            month = transformToMonthNumber(month, docType);

            string_date = year + "/" + month + "/" + day;

            return string_date;
        }

        // Third shape, all numeric and day-first. It is rebuilt with '/' and the month is kept as
        // written.
        dd_regex  = "([0-9]{2})"+divider;
        mm_regex   = "([0-9]{2})"+divider;
        yyyy_regex = "([0-9]{4})";

        pattern = Pattern.compile(dd_regex +mm_regex +yyyy_regex);
        matcher = pattern.matcher(string_date);

        //Match DD-MM-YYYY patterns
        if (matcher.find()) {
            String day = matcher.group(1);
            String month = matcher.group(2);
            String year = matcher.group(3);

            string_date = day + "/" + month + "/" + year;

            return string_date;
        }

        // Fourth shape, all numeric and year-first. It is rebuilt day-first, like the second
        // shape.
        dd_regex  = "([0-9]{4})"+divider;
        mm_regex   = "([0-9]{2})"+divider;
        yyyy_regex = "([0-9]{2})";

        pattern = Pattern.compile(dd_regex +mm_regex +yyyy_regex);
        matcher = pattern.matcher(string_date);

        //Match YYYY-MM-DD patterns
        if (matcher.find()) {
            String day = matcher.group(1);
            String month = matcher.group(2);
            String year = matcher.group(3);

            string_date = year + "/" + month + "/" + day;

            return string_date;
        }

        // When no shape matches, the input comes back unchanged.
        return string_date;
    }

    /**
     * Sets the index and locks the line.
     */
    private void setIndexForVariable(String variable, Integer value){
        setIndexForVariable(variable, value, true);
    }

    /**
     * null leaves the index unchanged, -1 removes it, and any other value is stored and, when lock
     * is set, added to the locked set. Removing an index does not unlock its line.
     */
    private void setIndexForVariable(String variable, Integer value, boolean lock){
        if(value == null){
            return;
        }

        if(value == -1){
            var_indices.remove(variable);
        }else {
            var_indices.put(variable, value);

            if (lock) {
                locked.add(value);
            }

            Log.d("<SelphID>", inst + " " + command + ": " + variable + " (index:" + value + (locked != null ? " locked" : "") + ")");
        }
    }

    /**
     * The value may be null. A null value makes getValueFromVariable fall back to the variable's
     * line index, and the reject and jump tests treat it as unset.
     */
    private void setValueForVariable(String variable, String value){
        variables.put(variable, value);

        Log.d("<SelphID>", inst + " " + command + ": " + variable + " = " + value);
    }

    private void setOriginalValueForVariable(String variable, String value){
        variables_original.put(variable, value);
    }

    /**
     * A param that starts with "$" names a variable. Every "$" is removed, so "$name" reads the
     * variable "name". If that variable is unset, the param text itself, "$" included, is used as
     * the comparison value.
     */
    private String getValueFromParam(String param){
        String param_value = param;

        if(param == null) {
            param_value = null;
        } else if(param.startsWith("$")){
            String name = param.replace("$", "");
            param_value = variables.get(name);
            if(null == param_value) {
                param_value = param;
                Log.d("<SelphID>", inst + " " + command + ": Variable '" + name + "' not found");
            }
        }

        return param_value;
    }

    /**
     * Evaluates one condition on target, and a "not_" prefix inverts it. Every op except "exists"
     * is false for a null target, so the negated ops are then true.
     */
    private boolean evaluateOperation(String node, String path, String target, String oper, String param, String add){
        boolean not = false, result = false;

        if(oper.startsWith("not_")){
            oper = oper.replace("not_", "");
            not = true;
        }

        switch(oper){
            case "exists":
                result = target != null;
                break;
            case "equals":
                if(target != null){
                    result = target.equals(param);
                }
                break;
            case "contains":
                if(target != null){
                    result = target.contains(param);
                }
                break;
            case "starts_with":
                if(target != null){
                    result = target.startsWith(param);
                }
                break;
            case "ends_with":
                if(target != null){
                    result = target.endsWith(param);
                }
                break;
            // The limit comes from the attribute 'param' + add + '_2'. Below 1 it is a distance
            // scaled to 0..1, otherwise an integer edit count; for example, "ABX" against "ABC" is
            // 1 edit, or 0.33 scaled.
            case "distance":
                if(target != null) {
                    float tval = Float.parseFloat(DM.getAttributeFromNodeText(node, path, "param" + add + "_2"));
                    if (tval < 1.0f) {
                        result = levenshteinDistance01(target, param) <= tval;
                    } else {
                        result = levenshteinDistance(target, param) <= (int) tval;
                    }
                }
                break;
            case "equal_length":
                if(target != null) {
                    result = target.length() == param.length();
                }
                break;
            default:
                throw new AssertionError("assignIfContent op '" + oper + "' not found");
        }

        return not != result;
    }

    private Integer getIndexFromVariable(String variable) {
        return getIndexFromVariable(variable, false);
    }

    /**
     * Names that start with "$_" are constants and never have an index. remove_on_fail only
     * silences the log; nothing is removed.
     */
    private Integer getIndexFromVariable(String variable, boolean remove_on_fail) {
        if (variable.startsWith("$_")) {
            Log.d("<SelphID>", inst + " " + command + ": Attempting to get index from constant '" + variable + "'");
            return null;
        }

        Integer index = var_indices.get(variable);
        if (index != null) {
            return index;
        }

        if(!remove_on_fail) {
            Log.d("<SelphID>", inst + " " + command + ": Var '" + variable + "' not indexed");
        }

        return null;
    }

    private String getValueFromVariable(String variable){
        return getValueFromVariable(variable, true);
    }

    /**
     * Lookup order: a "$_" name is the constant after the prefix, so "$_ABC" gives "ABC".
     * Otherwise the stored value is used, then the text of the variable's line if its index is
     * still valid, and otherwise null.
     */
    private String getValueFromVariable(String variable, boolean verbose){
        String var_value;

        if (variable.startsWith("$_")) {
            var_value = variable.substring(2);
        } else if ((var_value = variables.get(variable)) != null) {
            //OK
        } else {
            Integer index;
            // The index check covers indices that no longer fit lineInfo, such as -1.
            if ((index = var_indices.get(variable)) != null && index >= 0 && index < lineInfo.size()) {
                var_value = lineInfo.get(index).text;
            } else {
                if(verbose) {
                    Log.d("<SelphID>", inst + " " + command + ": Value from variable '" + variable + "' not found");
                }
                return null;
            }
        }

        return var_value;
    }

    /**
     * Used where an unset variable should act as an empty string without writing a log entry.
     */
    private String getValueFromVariableOrDefault(String variable, String def){
        String var_value;

        var_value = getValueFromVariable(variable, false);

        if(var_value == null){
            return def;
        }

        return var_value;
    }

    /**
     * Fills a template from the regex groups. For each group k, the tokens are tried in the order
     * ([N]$k), ([U]$k), ($k), ([C]$k), ([M]$k), ([L]$k), ([YP]$k), ([YF]$k), and only the first
     * kind present is replaced, at every place it occurs. For example, "([N]$1)-($2)" with the
     * groups "1O" and "AB" gives "10-AB". A template that uses both ($1) and ([N]$1) only has
     * ([N]$1) filled.
     */
    private String replaceValuePatternWithRegexResult(Matcher matcher, String patternString, String docType){
        String regResult;

        // The current year is read once per call. It is the cut-off for two-digit ([YP]) years,
        // and plus 50 it is the cut-off for ([YF]) years.
        Calendar cal = Calendar.getInstance();
        int current_year = cal.get(Calendar.YEAR);

        for(int k = 1; k <= matcher.groupCount(); k++){

            String textSearch = "([N]$" + k + ")";

            if(patternString.contains(textSearch)){
                regResult = replaceOpticallySimilarLettersWithNumbers(matcher.group(k));
                patternString = patternString.replace(textSearch, regResult);
            } else {

                textSearch = "([U]$" + k + ")";

                if(patternString.contains(textSearch)){
                    regResult = replaceOpticallySimilarNumbersWithLetters(matcher.group(k), true);
                    regResult = replaceOpticallySimilarLowerLettersWithUpperLetters(regResult);

                    patternString = patternString.replace(textSearch, regResult);
                }else{

                    textSearch = "($" + k + ")";

                    if(patternString.contains(textSearch)){
                        regResult = matcher.group(k);
                        patternString = patternString.replace(textSearch, regResult);
                    }else{

                        textSearch = "([C]$" + k + ")";

                        if(patternString.contains(textSearch)){
                            regResult = forceOpticallyCapitalizeWords(matcher.group(k));
                            patternString = patternString.replace(textSearch, regResult);
                        }else {

                            textSearch = "([M]$" + k + ")";

                            if (patternString.contains(textSearch)) {
                                regResult = transformToMonthNumber(matcher.group(k), docType);
                                patternString = patternString.replace(textSearch, regResult);
                            } else {

                                textSearch = "([L]$" + k + ")";

                                if(patternString.contains(textSearch)){
                                    regResult = replaceOpticallySimilarNumbersWithLetters(matcher.group(k), false);
                                    regResult = replaceOpticallySimilarUpperLettersWithLowerLetters(regResult);

                                    patternString = patternString.replace(textSearch, regResult);
                                }else {

                                    textSearch = "([YP]$" + k + ")";

                                    String regResult2;
                                    if (patternString.contains(textSearch)) {
                                        regResult2 = replaceOpticallySimilarLettersWithNumbers(matcher.group(k));
                                        regResult = transformYearToYYYY(regResult2, current_year);
                                        patternString = patternString.replace(textSearch, regResult);
                                    } else {

                                        textSearch = "([YF]$" + k + ")";

                                        if (patternString.contains(textSearch)) {
                                            regResult2 = replaceOpticallySimilarLettersWithNumbers(matcher.group(k));
                                            regResult = transformYearToYYYY(regResult2, current_year + 50);
                                            patternString = patternString.replace(textSearch, regResult);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return patternString;
    }

    /**
     * Maps a month abbreviation to "01" through "12". The first '/' part of docType is a country
     * code: "BR" switches to the Portuguese table, and any non-empty code first turns look-alike
     * digits into capitals, so "0CT" becomes "OCT" and then "10". Input shorter than three
     * characters is returned unchanged.
     */
    private String transformToMonthNumber(String rawMonth, String docType){
        String country = "";
        String[] spanishMonths = {"ENE","FEB","MAR","ABR","MAY","JUN","JUL","AGO","SEP","OCT","NOV","DIC"};

        if(rawMonth.length() < 3) {
            return rawMonth;
        }

        // With a null or empty country, the raw text is compared as it is, with no digit
        // conversion.
        if(null != docType){
            country = docType.split(Pattern.quote("/"))[0];
        }

        if(!country.equals("")){
            if(country.equals("BR")){ // For Brazil
                String[] aux = {"JAN", "FEV", "MAR", "ABR", "MAI", "JUN", "JUL", "AGO", "SET", "OUT", "NOV", "DEZ"};
                spanishMonths = aux;
                rawMonth = replaceOpticallySimilarNumbersWithLetters(rawMonth, true);
            } else { // For every other country
                rawMonth = replaceOpticallySimilarNumbersWithLetters(rawMonth, true);
            }
        }

        // An exact match is tried first. Matching is case-sensitive, so lower-case input only
        // matches through the distance search below.
        for (int k = 0; k < spanishMonths.length; k++) {
            if (rawMonth.equals(spanishMonths[k])) {
                return String.format(Locale.ENGLISH,"%02d", k + 1);
            }
        }

        // Otherwise the month at the smallest edit distance wins, and ties keep the earlier month.
        // Input of three or more characters always gives some month.
        float min_distance = Float.MAX_VALUE;
        int index = -1;

        for (int k = 0; k < spanishMonths.length; k++) {
            float n = levenshteinDistance(rawMonth, spanishMonths[k]);
            if (n < min_distance) {
                min_distance = n;
                index = k;
            }
        }

        return String.format(Locale.ENGLISH,"%02d", index + 1);
    }

    /**
     * Expands a two-digit year to 20yy when 20yy does not exceed year_limit, and to 19yy
     * otherwise. For example, with year_limit 2050, "45" gives "2045" and "55" gives "1955".
     * Anything that is not exactly two digits is returned unchanged.
     */
    private String transformYearToYYYY(String string_year, int year_limit){
        if(string_year.matches("[0-9]{2}")){
            if(Integer.parseInt(string_year) + 2000 > year_limit) {
                string_year = "19" + string_year;
            }else {
                string_year = "20" + string_year;
            }
        }

        return string_year;
    }

    /**
     * Scans instructions from ip onward for a 'label' whose 'src' equals labelName and returns its
     * index. If the program ends first it returns ip itself, which callers read as "not found".
     * Labels before ip are never seen.
     */
    private int findLabelWithName(String labelName, String path, int ip) {
        String node;
        String lpath;

        for (int i = ip; ; i++) {
            lpath = path + "/" + "#" + i + "/all_text";

            node = DM.getDocumentNode(lpath, true);

            if (null == node) {
                Log.d("<SelphID>", inst + " " + command + ": Label '" + labelName + "' not found");
                return ip;
            }

            String tag = DM.getTagFromNodeText(node, lpath);

            if (tag.equals("label")) {
                String value = DM.getAttributeFromNodeText(node, lpath,"src");
                if (labelName.equals(value)) {
                    return i;
                }
            }
        }
    }

    /**
     * Returns -1 for all-lower-case words of at most three characters, including the empty word.
     * It returns 1 when at least 66% of the characters are listed capitals, and 0 otherwise. For
     * example, "de" gives -1, "McDONALD" has 7 capitals out of 8 and gives 1, and "Casa" has 1 out
     * of 4 and gives 0. Digits and unlisted characters count only toward the length.
     */
    private int classifyWordByUpperOrLowerLetters(String text){
        int nchars = text.length();
        int lower = 0;
        int upper = 0;

        char c;

        for(int i = 0; i < nchars; i++){
            c = text.charAt(i);

            switch(c){
                case 'A':
                case 'B':
                case 'C':
                case 'D':
                case 'E':
                case 'F':
                case 'G':
                case 'H':
                case 'I':
                case 'J':
                case 'K':
                case 'L':
                case 'M':
                case 'N':
                case 'O':
                case 'P':
                case 'Q':
                case 'R':
                case 'S':
                case 'T':
                case 'U':
                case 'V':
                case 'W':
                case 'X':
                case 'Y':
                case 'Z':
                case 'Ä':
                case 'Ö':
                case 'À':
                case 'Á':
                case 'Â':
                case 'È':
                case 'É':
                case 'Ê':
                case 'Ë':
                case 'Ì':
                case 'Í':
                case 'Î':
                case 'Ï':
                case 'Ñ':
                case 'Ò':
                case 'Ó':
                case 'Ô':
                case 'Ù':
                case 'Ú':
                case 'Û':
                case 'Ü':

                    upper++;

                    break;

                case 'a':
                case 'b':
                case 'c':
                case 'd':
                case 'e':
                case 'f':
                case 'g':
                case 'h':
                case 'i':
                case 'j':
                case 'k':
                case 'l':
                case 'm':
                case 'n':
                case 'o':
                case 'p':
                case 'q':
                case 'r':
                case 's':
                case 't':
                case 'u':
                case 'v':
                case 'w':
                case 'x':
                case 'y':
                case 'z':
                case 'ä':
                case 'ö':
                case 'à':
                case 'á':
                case 'â':
                case 'è':
                case 'é':
                case 'ê':
                case 'ë':
                case 'ì':
                case 'í':
                case 'î':
                case 'ï':
                case 'ñ':
                case 'ò':
                case 'ó':
                case 'ô':
                case 'ù':
                case 'ú':
                case 'û':
                case 'ü':

                    lower++;

                    break;
            }
        }

        //'upper' counts uppercase letters and 'lower' lowercase letters
        if(lower == nchars && nchars <= 3){
            return -1;
        }else if(upper >= 0.66f * nchars){
            return 1;
        }else{
            return 0;
        }
    }

    /**
     * Rewrites each space-separated word by its class. Mixed words (class 0) get a capital first
     * character and lower-case look-alikes after it, mostly-capital words (class 1) become all
     * capitals, and short lower-case words (class -1) are kept. For example, "CaSa de cASA" gives
     * "Casa de CASA". Leading and trailing spaces are trimmed.
     */
    private String forceOpticallyCapitalizeWords(String text) {

        StringBuilder sb = new StringBuilder();
        StringBuilder sw;

        for (String word : text.split(Pattern.quote(" "))) {
            sw = new StringBuilder(word);

            // An empty word from repeated spaces is class -1, so setCharAt(0) is never reached on
            // an empty builder.
            int token_type = classifyWordByUpperOrLowerLetters(word);

            //Mixed words are capitalized, mostly uppercase words are fully uppercased
            if (token_type == 0) {

                sw.setCharAt(0, substituteLowerForUpper(sw.charAt(0), word, 0));
                for (int i = 1; i < sw.length(); i++) {
                    sw.setCharAt(i, substituteUpperForLower(sw.charAt(i), word, i));
                }
            } else if (token_type == 1) {

                for (int i = 0; i < sw.length(); i++) {
                    sw.setCharAt(i, substituteLowerForUpper(sw.charAt(i), word, i));
                }
            }

            sb.append(sw.toString());
            sb.append(" ");
        }
        return sb.toString().trim();
    }

    /**
     * Letters that look like digits become digits through substituteLetterForNumber, so "I2O"
     * gives "120". Other characters are kept.
     */
    private String replaceOpticallySimilarLettersWithNumbers(String text) {

        StringBuilder sb = new StringBuilder(text);

        for (int i = 0; i < sb.length(); i++) {
            sb.setCharAt(i, substituteLetterForNumber(sb.charAt(i), text, i));
        }
        return sb.toString();
    }

    /**
     * Digits become look-alike letters, capitals or lower case. For example, "5T0P" in upper-case
     * mode gives "STOP".
     */
    private String replaceOpticallySimilarNumbersWithLetters(String text, boolean uppercase) {

        StringBuilder sb = new StringBuilder(text);

        if(uppercase) {
            for (int i = 0; i < sb.length(); i++) {
                sb.setCharAt(i, substituteNumberForUpper(sb.charAt(i), text, i));
            }
        }else{
           for (int i = 0; i < sb.length(); i++) {
                sb.setCharAt(i, substituteNumberForLower(sb.charAt(i), text, i));
            }
        }

        return sb.toString();
    }

    /**
     * Lower-case letters become the capitals they resemble, one position at a time. The original
     * text is passed along so that ambiguous letters look at unconverted neighbours.
     */
    private String replaceOpticallySimilarLowerLettersWithUpperLetters(String text) {

        StringBuilder sb = new StringBuilder(text);

        for (int i = 0; i < sb.length(); i++) {
            sb.setCharAt(i, substituteLowerForUpper(sb.charAt(i), text, i));
        }
        return sb.toString();
    }

    /**
     * Capitals become lower-case look-alikes, one position at a time. Neighbours are read from the
     * unconverted text.
     */
    private String replaceOpticallySimilarUpperLettersWithLowerLetters(String text) {

        StringBuilder sb = new StringBuilder(text);

        for (int i = 0; i < sb.length(); i++) {
            sb.setCharAt(i, substituteUpperForLower(sb.charAt(i), text, i));
        }
        return sb.toString();
    }

    /**
     * Maps a capital to the lower-case letter of similar shape, which is not always the same
     * letter: 'G' becomes 'ó' and 'Q' becomes 'o'. 'I', 'U' and 'V' are ambiguous, and CorV
     * chooses using the neighbours. Unlisted characters such as 'A', 'B' or 'E' are returned
     * unchanged.
     */
    private char substituteUpperForLower(char c, String word, int i) {

        switch (c) {
            case 'I':
            case 'Í':
                return CorV('l', 'i', word, i);
            case 'M':
                return 'm';
            case 'N':
                return 'n';
            case 'Q':
            case 'O':
                return 'o';
            case 'P':
                return 'p';
            case 'S':
                return 's';
            case 'U':
                return CorV('u', 'v', word, i);
            case 'T':
                return 't';
            case 'W':
                return 'w';
            case 'X':
                return 'x';
            case 'Y':
                return 'y';
            case 'Z':
                return 'z';
            case 'K':
                return 'k';
            case 'V':
                return CorV('v', 'u', word, i);
            case 'C':
                return 'c';
            case 'G':
                return 'ó';
            default:
                return c;
        }
    }

    /**
     * Maps lower case to a capital of similar shape; for example, 'e' becomes 'C', 'a' becomes
     * 'O', 'r' becomes 'T' and 'd' becomes 'Ó'. 'i', 'j', 'u' and 'v' go through CorV.
     */
    private char substituteLowerForUpper(char c, String word, int i) {

        switch (c) {
            case 'a':
                return 'O';
            case 'á':
                return 'G';
            case 'b':
                return 'B';
            case 'i':
                return CorV('I', 'J', word, i);
            case 'í':
                return 'I';
            case 'j':
                return CorV('J', 'I', word, i);
            case 'k':
                return 'K';
            case 'd':
                return 'Ó';
            case 'e':
                return 'C';
            case 'é':
                return 'E';
            case 'f':
                return 'I';
            case 'm':
                return 'M';
            case 'n':
                return 'N';
            case 'p':
                return 'P';
            case 'q':
                return 'O';
            case 's':
                return 'S';
            case 'u':
                return CorV('U', 'V', word, i);
            case 'ú':
                return 'O';
            case 'v':
                return CorV('V', 'U', word, i);
            case 'w':
                return 'W';
            case 'x':
                return 'X';
            case 'y':
                return 'Y';
            case 'z':
                return 'Z';
            case 'o':
                return 'O';
            case 'ó':
                return 'G';
            case 'l':
                return 'I';
            case 'g':
                return 'O';
            case 't':
            case 'r':
                return 'T';
            case 'c':
                return 'C';
            case 'h':
                return 'H';
            default:
                return c;
        }
    }

    /**
     * Chooses between a consonant and a vowel candidate using the letters around position i in
     * word. Vowels on both sides give the consonant, consonants on both sides give the vowel, and
     * anything else gives letterA. For example, an upper-case 'I' in "MIRA" sits between 'M' and
     * 'R' and becomes 'i', while in "AIA" it becomes 'l'. Throws when the two letters are not one
     * consonant and one vowel.
     */
    private char CorV(char letterA, char letterB, String word, int i){

        char cons = ' ';
        char voca = ' ';

        if(isConsonant(letterA)){
            cons = letterA;
        }else if(isConsonant(letterB)){
            cons = letterB;
        }

        if(isVowel(letterA)){
            voca = letterA;
        }else if(isVowel(letterB)){
            voca = letterB;
        }

        if(cons == ' ' || voca == ' ' || cons == voca){
            throw new AssertionError("Bad params '" + letterA + "' and '" + letterB + "'");
        }

        // At the first position, the "preceding" letter is taken from i + 2, and at the last
        // position the "posterior" letter comes from i - 2, so edge letters are judged by two
        // letters on one side. A one-letter word has no neighbours and gets letterA.
        int pre_p = i - 1;
        int pos_p = i + 1;

        if(pre_p < 0){
            pre_p = pos_p + 1;
        }

        if(pos_p >= word.length()){
            pos_p = pre_p - 1;
        }

        char preceding = ' ';
        char posterior = ' ';

        if(pre_p >= 0 && pre_p < word.length()){
            preceding = word.charAt(pre_p);
        }

        if(pos_p >= 0 && pos_p < word.length()){
            posterior = word.charAt(pos_p);
        }

        if(isVowel(preceding) && isVowel(posterior)){
            return cons;
        }else if(isConsonant(preceding) && isConsonant(posterior)){
            return voca;
        }else{
            return letterA;
        }
    }

    /**
     * 'y' counts as a consonant, and 'ñ' is the only accented one. Digits and spaces are neither
     * consonants nor vowels.
     */
    private boolean isConsonant(char l){

        l = Character.toLowerCase(l);

        switch(l){
            case 'b':
            case 'c':
            case 'd':
            case 'f':
            case 'g':
            case 'h':
            case 'j':
            case 'k':
            case 'l':
            case 'm':
            case 'n':
            case 'p':
            case 'q':
            case 'r':
            case 's':
            case 't':
            case 'v':
            case 'w':
            case 'x':
            case 'y':
            case 'z':
            case 'ñ':

                return true;
        }

        return false;
    }

    /**
     * Plain and accented vowels, checked after converting to lower case so that capitals count
     * too.
     */
    private boolean isVowel(char l){

        l = Character.toLowerCase(l);

        switch(l){
            case 'a':
            case 'e':
            case 'i':
            case 'o':
            case 'u':
            case 'ä':
            case 'ö':
            case 'á':
            case 'â':
            case 'ó':
            case 'ô':
            case 'é':
            case 'ê':
            case 'ë':
            case 'í':
            case 'î':
            case 'ï':
            case 'ú':
            case 'û':
            case 'ü':

                return true;
        }

        return false;
    }

    /**
     * Returns the first unlocked index whose text contains a match (find, not a full-string
     * match), or -1. The regex is compiled on every call.
     */
    private int regexMatchLineWithContent(ArrayList<FPhiSelphIDOCRTextInfo> localText, String regex, String findBy, HashSet<Integer> variables_index){
        String lineText;

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher;

        // Any mode other than "reverse", including null, scans forward.
        boolean reverse = (findBy != null && findBy.equals("reverse"));

        if(!reverse){
            for (int i = 0; i < localText.size(); i++) {
                if (variables_index != null && variables_index.contains(i)) {
                    continue;
                }

                lineText = localText.get(i).text;
                matcher = pattern.matcher(lineText);
                if (matcher.find()) {
                    return i;
                }
            }
        }else{
            for (int i = localText.size() - 1; i >= 0; i--) {
                if (variables_index != null && variables_index.contains(i)) {
                    continue;
                }

                lineText = localText.get(i).text;
                matcher = pattern.matcher(lineText);
                if (matcher.find()) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Returns the unlocked line closest by edit distance to the expected content, or -1. The
     * content parameter is the expected text, and c_threshold is the limit. A limit below 1
     * uses the normalised distance, and 1 or more uses an absolute edit count. The 1e-6 margin
     * lets a distance exactly equal to the limit match. Ties keep the earliest line.
     */
    private int findClosestLineWithContent(ArrayList<FPhiSelphIDOCRTextInfo> localText, String content, float c_threshold, HashSet<Integer> variables_index){
        String lineText;

        int found = -1;
        float min_distance = c_threshold + 0.000001f;

        String matching_line = null;

        if(c_threshold < 1.0f){

            for (int i = 0; i < localText.size(); i++)
            {
                if (variables_index != null && variables_index.contains(i)) {
                    continue;
                }

                lineText = localText.get(i).text;

                float n = levenshteinDistance01(lineText, content);
                if(n < min_distance){
                    min_distance = n;
                    matching_line = lineText;
                    found = i;
                }
            }
        }else{

            for (int i = 0; i < localText.size(); i++)
            {
                if (variables_index != null && variables_index.contains(i)) {
                    continue;
                }

                lineText = localText.get(i).text;

                float n = levenshteinDistance(lineText, content);
                if(n < min_distance){
                    min_distance = n;
                    matching_line = lineText;
                    found = i;
                }
            }
        }

        //Count chars
        if(found != -1){

            int len1 = content.length();
            int len2 = matching_line.length();

            // For a '#' prefix pattern, only the prefix length counts. With a threshold below 1
            // the distance is scaled back to characters, so 0.1 over 10 characters adds one wrong
            // character; an absolute threshold adds the edit count directly.
            if(content.endsWith("#")){
                len1 = content.length() - 1;
                len2 = len1;
            }

            int len = Math.max(len1, len2);
            float weight = min_distance;
            if(c_threshold < 1.0f){
                weight = min_distance * len;
            }

            totalCharsChecked += len;
            totalCharsWrong += weight;
        }

        return found;
    }

    /**
     * Returns the unlocked line, other than src, that overlaps the region and is nearest to the
     * base line along the search axis alone; ties keep the earlier index. The region must be given
     * as x, y, w, h with w and h as sizes.
     */
    private int findLineInRegionClosestTo(Integer src, String direction, ArrayList<FPhiSelphIDOCRTextInfo> localText, float x, float y, float w, float h, HashSet<Integer> variables_index){
        float xw = x + w, yh = y + h;

        // The axis weights remove the other direction, so for TOP a line far to one side but just
        // above the base beats a centred line further up.
        float mul_x = 0.0f;
        if(direction.equals("LEFT") || direction.equals("RIGHT")){
            mul_x = 1.0f;
        }

        float mul_y = 0.0f;
        if(direction.equals("TOP") || direction.equals("BOTTOM")){
            mul_y = 1.0f;
        }

        FPhiSelphIDOCRTextInfo baseline = localText.get(src);

        float ref_x = baseline.left;
        float ref_y = baseline.top;

        int found = -1;
        float minimum_distance = Float.MAX_VALUE;

        for (int i = 0; i < localText.size(); i++) {
            if (i == src || (variables_index != null && variables_index.contains(i))) {
                continue;
            }

            FPhiSelphIDOCRTextInfo candidate = localText.get(i);

            if(candidate.left > xw || candidate.top > yh || candidate.right < x || candidate.bottom < y) {
                continue;
            }

            // Distances run from the base's top-left corner to the candidate's top-left corner,
            // not between the nearest edges.
            float diff_x = (candidate.left - ref_x) * mul_x;
            float diff_y = (candidate.top - ref_y) * mul_y;

            float dist = diff_x * diff_x + diff_y * diff_y;

            if(dist < minimum_distance){
                found = i;
                minimum_distance = dist;
            }
        }

        return found;
    }

    /**
     * In strict mode, returns the first unlocked line that lies wholly inside [x, x+w] by [y,
     * y+h], edges included; otherwise the first one that overlaps or touches it. Lines are checked
     * in lineInfo order, that is by column and then by top.
     */
    private int findLineInRegion(ArrayList<FPhiSelphIDOCRTextInfo> localText, float x, float y, float w, float h, boolean strict, HashSet<Integer> variables_index){
        float xw = x + w;
        float yh = y + h;

        if(strict) {
            for (int i = 0; i < localText.size(); i++) {
                if (variables_index != null && variables_index.contains(i)) {
                    continue;
                }

                FPhiSelphIDOCRTextInfo line = localText.get(i);

                if (line.left >= x && line.top >= y && line.right <= xw && line.bottom <= yh) {
                    return i;
                }
            }
        }else{
            for (int i = 0; i < localText.size(); i++) {
                if (variables_index != null && variables_index.contains(i)) {
                    continue;
                }

                FPhiSelphIDOCRTextInfo line = localText.get(i);

                if (line.left > xw || line.top > yh || line.right < x || line.bottom < y) {
                    continue;
                }

                return i;
            }
        }

        return -1;
    }

    /**
     * Finds the window of ocr, the same length as str_to_replace, with the smallest edit distance
     * under the limit, and replaces only that one window. For example, "ABCDEF" with "CXE" and
     * threshold 1 finds "CDE" at distance 1 and gives "AB" + replacement + "F". Ties keep the
     * earliest window.
     */
    private String replaceDistance(String ocr, String str_to_replace, String str_replacer, float threshold){
        float minimum_distance = threshold + 0.000001f;
        if(threshold < 1.0){
            minimum_distance = threshold * str_to_replace.length() + 0.000001f;
        }

        // A search string longer than ocr returns ocr unchanged. An empty search string gives only
        // empty windows, whose distance is Integer.MAX_VALUE, so nothing is replaced.
        int limit = ocr.length() - str_to_replace.length();
        if(limit < 0){
            return ocr;
        }

        int index = -1;
        for(int i = 0; i <= limit; i++){
            float n = levenshteinDistance(ocr.substring(i, i + str_to_replace.length()), str_to_replace);
            if(n < minimum_distance){
                index = i;
                minimum_distance = n;
            }
        }

        if(index == -1){
            return ocr;
        }

        String left = ocr.substring(0, index);
        String right = ocr.substring(index + str_to_replace.length());

        return left + str_replacer + right;
    }

    /**
     * For example, "ABX" against "ABC" is 1 edit over 3 characters, or 0.33. With a trailing '#',
     * the divisor is the pattern length without the '#', which matches the prefix cut in
     * levenshteinDistance.
     */
    private float levenshteinDistance01(String text, String pattern) {
        return levenshteinDistance(text, pattern) / (pattern.endsWith("#") ? pattern.length() - 1 : Math.max(text.length(), pattern.length()));
    }

    /**
     * Edit distance where insertions and deletions cost 1 and substitutions cost
     * costOfSubstitution. A trailing '#' on pattern makes it a prefix test: the '#' is dropped and
     * text is cut to the pattern's length, so "ABC#" against "ABCXYZ" compares "ABC" with "ABC"
     * and gives 0. An empty string on either side, after that cut, returns Integer.MAX_VALUE, so
     * it never beats a threshold.
     */
    private float levenshteinDistance(String text, String pattern) {
        if(pattern.endsWith("#")){
            pattern = pattern.substring(0, pattern.length() - 1);
            if(text.length() > pattern.length()) {
                text = text.substring(0, pattern.length());
            }
        }

        // Both lengths are one larger so that row and column 0 stand for empty prefixes.
        int len0 = text.length() + 1;
        int len1 = pattern.length() + 1;

        if(len0 == 1 || len1 == 1){
            return Integer.MAX_VALUE;
        }

        // the array of distances
        float[] cost = new float[len0 * len1];

        // initial cost of skipping prefix in text
        for (int i = 0; i < len0; i++) {
            cost[i] = i;
        }

        // dynamically computing the array of distances
        for(int j = 1; j < len1; j++){

            // cost[i + len0 * j] holds the distance between the first i text characters and the
            // first j pattern characters, and the first cell of each row is j.
            cost[j * len0] = j;

            for (int i = 1; i < len0; i++) {
                char c1 = text.charAt(i - 1);
                char c2 = pattern.charAt(j - 1);

                // compute cost
                float newcost = costOfSubstitution(c1, c2);

                // three options
                int index0 = i + len0 * j;
                // index2 is the cell (i, j-1), index0 - 1 is (i-1, j), and index3 is the diagonal
                // (i-1, j-1).
                int index1 = j - 1;
                int index2 = index1 * len0 + i;
                int index3 = index2 - 1;

                float cost_insert = cost[index2] + 1.0f;
                float cost_delete = cost[index0-1] + 1.0f;
                float cost_replace = cost[index3] + newcost;

                cost[index0] = Math.min(Math.min(cost_insert, cost_delete), cost_replace);
            }
        }

        // The last cell compares the whole text with the whole pattern; "ABX" against "ABC" ends
        // at 1 with the default costs.
        return cost[len0*len1 - 1];
    }

    /**
     * '@' and '#' on either side act as wildcards and cost 0. Otherwise the table is looked up
     * with the text character first, so "O0" and "0O" are separate entries, and a pair not in the
     * table costs 1. A table cost above 2 never wins, because a deletion plus an insertion costs
     * 2.
     */
    private float costOfSubstitution(char c1, char c2) {
        if(c1 == c2){
            return 0.0f;
        }

        if(c1 == '@' || c2 == '@' || c1 == '#' || c2 == '#'){
            return 0.0f;
        }

        if(substitutionCosts != null) {
            String key = "" + c1 + c2;
            Float k = substitutionCosts.get(key);
            if (k != null) {
                return k;
            }
        }

        return 1.0f;
    }

    /**
     * Letters to digits by shape: 'O', 'D', 'Q' and 'o' become '0', 'S' and 's' become '5', 'B'
     * and 'X' become '8', and 'I' and 'l' become '1'. Other characters pass through unchanged.
     */
    private char substituteLetterForNumber(char c, String str, int i){
        switch (c) {
            case 'D':
            case 'O':
            case 'Q':
            case 'Ü':
            case 'Û':
                return '0';

            case 'S':
            case 's':
                return '5';

            case 'B':
                return '8';

            case 'E':
                return '3';

            case 'L':
            case 'b':
            case 'ó':
                return '6';

            case 'I':
            case 'l':
                return '1';

            case 'z':
            case 'Z':
                return '2';

            case 'o':
                return '0';

            case 'T':
                return '7';

            case 'H':
            case 'A':
                return '4';

            case 'G':
                return '6';

            case 'X':
                return '8';
            case 'q':
                return '9';
            default:
                return c;
        }
    }

    /**
     * Digits to lower-case look-alikes: '0' becomes 'o', '1' becomes 'l', '5' becomes 's', '6'
     * becomes 'ó', '2' becomes 'z' and '9' becomes 'q'. '3', '4', '7' and '8' stay digits.
     */
    private char substituteNumberForLower(char c, String str, int i){
        switch (c) {
            case '5':
                return 's';
            case '6':
                return 'ó';
            case '0':
                return 'o';
            case '1':
                return 'l';
            case '2':
                return 'z';
            case '9':
                return 'q';
            default:
                return c;
        }
    }

    /**
     * Digits to capitals: '3' and '8' both become 'B', '2' and '7' both become 'Z', and '9' stays
     * a digit.
     */
    private char substituteNumberForUpper(char c, String str, int i){
        switch (c){
            case '0':
                return 'O';
            case '1':
                return 'I';
            case '2':
                return 'Z';
            case '3':
                return 'B';
            case '4':
                return 'A';
            case '5':
                return 'S';
            case '6':
                return 'G';
            case '7':
                return 'Z';
            case '8':
                return 'B';
            default:
                return c;
        }
    }

}
