/*
 * Runs a string-based state machine loaded from an XML raw resource, in which each State element's
 * Transition descendants map "state->message" to a target state. sendMessage looks up the key for
 * the current state; if that key is absent, it retries with the text before the first "//". On a
 * match it updates actualState and notifies the handler, and unknown messages are only logged.
 * setInitialState needs a handler, and after cleanup every message is dropped. When a context is
 * given, work is posted to that activity's UI thread, so the context must be an Activity.
 */
package com.zaldedor.fphiselphidwidgetcore;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.util.HashMap;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FPhiWidgetGraph {

    public interface IFPhiWidgetGraph {
        void newState(String newState);
    }

    private static final String ATTRIBUTE_MESSAGE = "message";
    static final private String ATTRIBUTE_NAME = "name";
    private static final String ATTRIBUTE_TO = "to";
    private static final String TAG_STATE = "State";
    private static final String TAG_TRANSITION = "Transition";
    IFPhiWidgetGraph eventHandler = null;
    /**
     * Keys have the form "state->message" and values are target states. A repeated key keeps the
     * last transition parsed.
     */
    HashMap<String, String> transitions;
    /**
     * Empty until setInitialState sets a state.
     */
    String actualState = "";

    public FPhiWidgetGraph(Context context, int graphId, IFPhiWidgetGraph iEventHandler) {

        transitions = new HashMap<String, String>(256);

        eventHandler = iEventHandler;

        final InputStream is = context.getResources().openRawResource(graphId);

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder;
        // The stream is closed by try-with-resources, and any parse failure is rethrown as an
        // unchecked RuntimeException.
        try (is) {
            builder = dbf.newDocumentBuilder();
            Document doc = builder.parse(is);
            Element root = doc.getDocumentElement();

            NodeList listState = root.getElementsByTagName(TAG_STATE);

            for (int i = 0; i < listState.getLength(); i++) {

                Element elementState = (Element) listState.item(i);
                String stateName = elementState.getAttribute(ATTRIBUTE_NAME);
                // getElementsByTagName matches all descendants, so deeper nested Transitions also
                // attach to this state. Missing attributes read as "".
                NodeList listTransitions = elementState.getElementsByTagName(TAG_TRANSITION);
                for (int j = 0; j < listTransitions.getLength(); j++) {
                    Element elementTransition = (Element) listTransitions.item(j);
                    String msg = elementTransition.getAttribute(ATTRIBUTE_MESSAGE);
                    String to = elementTransition.getAttribute(ATTRIBUTE_TO);
                    // For example, State "A" with message "go" and target "B" stores "A->go"
                    // mapped to "B".
                    String key = stateName + "->" + msg;
                    transitions.put(key, to);
                }
            }

        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public void cleanup() {
        eventHandler = null;
    }

    public void setInitialState(String state) {
        if (eventHandler == null)
            throw new java.lang.AssertionError("EventHandler is null!");

        actualState = state;
        eventHandler.newState(actualState);
    }

    /**
     * Same lookup as sendMessageSafe, but the state is left unchanged; verbose only controls
     * logging of misses.
     */
    public boolean hasMessageTransition(String message, boolean verbose) {

        String desiredTransition = actualState + "->" + message;

        if (!transitions.containsKey(desiredTransition)) {

            // The split is on the literal "//". For example, in state "S" the message "CAPTURE//x"
            // retries with "S->CAPTURE".
            String[] parts = desiredTransition.split(Pattern.quote("//"));

            if (parts.length > 1) {

                if (!transitions.containsKey(parts[0])) {
                    if (verbose)
                        Log.v("FPhiWidget", actualState + "->" + message);
                    return false;
                } else {

                    desiredTransition = parts[0];
                }

            } else {
                if (verbose)
                    Log.v("FPhiWidget", actualState + "->" + message);
                return false;
            }
        }

        String nextState = transitions.get(desiredTransition);

        if (nextState == null) {
            if (verbose)
                Log.v("FPhiWidget", actualState + "->" + message + " -X->");
            return false;
        }

        return true;
    }

    /**
     * Without a handler, messages are silently ignored.
     */
    private void sendMessageSafe(String message) {
        if (eventHandler == null)
            return;

        String key = actualState + "->" + message;

        if (!transitions.containsKey(key)) {

            String[] parts = key.split(Pattern.quote("//"));

            if (parts.length > 1) {

                if (!transitions.containsKey(parts[0])) {
                    Log.v("FPhiWidget", actualState + "->" + message);
                    return;
                }

                key = parts[0];

            } else {
                Log.v("FPhiWidget", actualState + "->" + message);
                return;
            }
        }

        String nextState = transitions.get(key);

        Log.v("FPhiWidget", actualState + "->" + message + " ===> " + nextState);

        // The handler runs synchronously after the state is updated, so it already sees the new
        // state and may send further messages.
        actualState = nextState;
        eventHandler.newState(actualState);
    }

    public void sendMessage(Context context, final String message) {

        // With a context, the message is applied later on the UI thread, so the state has not
        // changed yet when this returns. A context that is not an Activity throws
        // ClassCastException. A null context applies the message at once on the caller's thread.
        if (context != null)
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sendMessageSafe(message);
                }
            });
        else {
            sendMessageSafe(message);
        }

    }
}
