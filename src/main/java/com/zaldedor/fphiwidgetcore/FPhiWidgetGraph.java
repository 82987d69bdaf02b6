/*
 * Loads a state graph from an XML raw resource and moves between states when messages arrive. The
 * constructor reads each State element's name and its Transition children (message to target) into
 * a map. setInitialState picks the starting state, and sendMessage later moves it on the UI
 * thread. Each state name is turned into a cached IWidgetState, and the handler hears about every
 * change. The widgetStateOn* methods forward camera and enter events to whichever state object is
 * current.
 */
package com.zaldedor.fphiwidgetcore;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;

import com.zaldedor.fphiwidgetcore.states.IWidgetState;
import com.zaldedor.fphiwidgetcore.states.WidgetStateUCCancelByUser;
import com.zaldedor.fphiwidgetcore.states.WidgetStateUCCancelByUserPrev;
import com.zaldedor.fphiwidgetcore.states.WidgetStateUCExtracting;
import com.zaldedor.fphiwidgetcore.states.WidgetStateUCFinish;
import com.zaldedor.fphiwidgetcore.states.WidgetStateUCFinishPrev;
import com.zaldedor.fphiwidgetcore.states.WidgetStateUCLivenessMoveStabilizing;
import com.zaldedor.fphiwidgetcore.states.WidgetStateUCNothing;
import com.zaldedor.fphiwidgetcore.states.WidgetStateUCQR;
import com.zaldedor.fphiwidgetcore.states.WidgetStateUCQRCameraChanged;
import com.zaldedor.fphiwidgetcore.states.WidgetStateUCQRChangeCamera;
import com.zaldedor.fphiwidgetcore.states.WidgetStateUCTimeout;
import com.zaldedor.fphiwidgetcore.states.WidgetStateUCWaitingFacePrev;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressWarnings("WeakerAccess")
public class FPhiWidgetGraph {
	private static final String ATTRIBUTE_MESSAGE = "message";
	private static final String ATTRIBUTE_NAME = "name";
	private static final String ATTRIBUTE_TO = "to";
	private static final String TAG_STATE = "State";
	private static final String TAG_TRANSITION = "Transition";


	/**
	 * Called after each state change with the cached state object and its name; after sendMessage
	 * this runs on the UI thread, but after setInitialState it runs on the caller's thread.
	 */
	public interface IFPhiWidgetGraph {
		void newState(IWidgetState widgetState, String state);
	}

	/**
	 * Current state name, used as the key into states; transitions look up only this state's map.
	 */
	String actualState = "";
	IFPhiWidgetGraph eventHandler = null;
	/**
	 * Holds the full message of the last applied transition, including any "//" suffix that was
	 * stripped for the lookup.
	 */
	String lastTransitionMessage = "";

	IWidgetState widgetState;

	/**
	 * Cache of state objects, one per name, so re-entering a state reuses the same instance and
	 * keeps whatever fields it holds.
	 */
	HashMap<String, IWidgetState> widgetStates = new HashMap<>();

	/**
	 * Maps each state name to a HashMap<String, String> of message to target state; it is stored
	 * as Object, so readers cast it back.
	 */
	Map<String, Object> states = new HashMap<>();
	Context context;


	/**
	 * Parses the whole XML synchronously. Any parse or I/O failure is rethrown as a
	 * RuntimeException, and the stream is closed in finally. A failing close throws from finally
	 * and replaces any exception already in flight.
	 */
	@SuppressWarnings({"unchecked", "ThrowFromFinallyBlock"})
	public FPhiWidgetGraph(Context context, int resId, IFPhiWidgetGraph eventHandler) {
		this.eventHandler = eventHandler;
		this.context = context;

		InputStream is = context.getResources().openRawResource(resId);

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db;
		try {
			db = dbf.newDocumentBuilder();
			Document doc = db.parse(is);
			Element element = doc.getDocumentElement();
			// getElementsByTagName searches all descendants, so nested State elements are also
			// read; a later State with the same name replaces the earlier map.
			NodeList stateNodes = element.getElementsByTagName(TAG_STATE);
			for (int i = 0; i < stateNodes.getLength(); i++) {
				Node stateNode = stateNodes.item(i);
				String nameState = ((Element) stateNode).getAttribute(ATTRIBUTE_NAME);

				HashMap<String, String> transitions = new HashMap<>();
				// This includes Transition elements at any depth under the state; if two share a
				// message, the later target wins.
				NodeList transitionNodes = ((Element) stateNode).getElementsByTagName(TAG_TRANSITION);

				for (int j = 0; j < transitionNodes.getLength(); j++) {
					Node transitionNode = transitionNodes.item(j);
					String messageTransition = ((Element) transitionNode).getAttribute(ATTRIBUTE_MESSAGE);
					String toState = ((Element) transitionNode).getAttribute(ATTRIBUTE_TO);
					transitions.put(messageTransition, toState);
				}
				states.put(nameState, transitions);
			}
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
		finally {
			try {
				is.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Creates state objects lazily and caches them. A name that matches none of the cases is
	 * logged and throws AssertionError. Names are only checked when a state is entered, not when
	 * the XML loads, so every target in the XML must appear in this switch.
	 */
	private IWidgetState createWidgetState(String state) {
		IWidgetState result = widgetStates.get(state);
		if (result != null) {
			return result;
		}
		switch (state) {
			case "UCNothing":
				widgetStates.put(state, new WidgetStateUCNothing());
				break;
			case "UCWaitingFacePrev":
				widgetStates.put(state, new WidgetStateUCWaitingFacePrev());
				break;
			case "UCExtracting":
				widgetStates.put(state, new WidgetStateUCExtracting());
				break;
			case "UCFinishPrev":
				widgetStates.put(state, new WidgetStateUCFinishPrev());
				break;
			case "UCQR":
				widgetStates.put(state, new WidgetStateUCQR());
				break;
			case "UCQRChangeCamera":
				widgetStates.put(state, new WidgetStateUCQRChangeCamera());
				break;
			case "UCQRCameraChanged":
				widgetStates.put(state, new WidgetStateUCQRCameraChanged());
				break;
			case "UCLivenessMoveStabilizing":
				widgetStates.put(state, new WidgetStateUCLivenessMoveStabilizing());
				break;
			case "UCCancelByUserPrev":
				widgetStates.put(state, new WidgetStateUCCancelByUserPrev());
				break;
			case "UCCancelByUser":
				widgetStates.put(state, new WidgetStateUCCancelByUser());
				break;
			case "UCTimeout":
				widgetStates.put(state, new WidgetStateUCTimeout());
				break;
			case "UCFinish":
				widgetStates.put(state, new WidgetStateUCFinish());
				break;
		}
		result = widgetStates.get(state);
		if (result == null) {
			Log.e("FPhiWidget", "State '" + state + "' not found");
			throw new AssertionError("State '" + state + "' not found");
		}
		return result;
	}

	/**
	 * Returns false when no state has been entered yet, so the caller can tell that nothing ran.
	 */
	public boolean widgetStateOnEnterState(FPhiWidgetPreview fPhiWidgetPreview, String lastMessage) {
		if (widgetState != null) {
			widgetState.onEnterState(fPhiWidgetPreview, lastMessage);
			return true;
		}
		return false;
	}

	public boolean widgetStateOnNewFrame(FPhiWidgetPreview fPhiWidgetPreview, byte[] data, Camera camera) {
		if (widgetState != null) {
			widgetState.onNewFrame(fPhiWidgetPreview, data, camera);
			return true;
		}
		return false;
	}

	/**
	 * An unknown name is logged and ignored, and the previous state and widget stay as they were.
	 */
	public void setInitialState(String state) {
		if (!states.containsKey(state)) {
			Log.e("FPhiWidget", "FPhiWidgetGraph: Initial state unknown: " + state);
			return;
		}
		actualState = state;
		widgetState = createWidgetState(actualState);
		if (eventHandler != null)
			eventHandler.newState(widgetState, actualState);
	}

	/**
	 * Uses the same lookup as sendMessageSafe without changing state. Example: the current state
	 * has "Finish"; "Finish//abc" is not a key, so it splits into ["Finish","abc"] and the prefix
	 * matches, giving true. "Finish//" splits into ["Finish"] because trailing empty pieces are
	 * dropped, so the length is 1 and the result is false.
	 */
	public boolean hasMessageTransition(String message, boolean debugTrace) {
		if (!states.containsKey(actualState))
			return false;
		Map<String, String> node = (Map<String, String>) states.get(actualState);
		if (!node.containsKey(message)) {
			// state // message_param
			String[] message_splitted = message.split("\\/\\/");
			if (message_splitted.length <= 1 || !node.containsKey(message_splitted[0])) {
				if (debugTrace)
					Log.d("FPhiWidget", actualState + "->" + message);
				return false;
			}
			message = message_splitted[0];
		}
		String state = node.get(message);
		if (state == null) {
			if (debugTrace)
				Log.d("FPhiWidget", actualState + "->" + message + " -X->");
			return false;
		}
		return true;
	}

	/**
	 * Runs on the UI thread through sendMessage. A message that matches neither exactly nor by its
	 * part before "//" is only logged.
	 */
	private void sendMessageSafe(String message) {
		if (!states.containsKey(actualState))
			return;
		Map<String, String> node = (Map<String, String>) states.get(actualState);
		String messageParsed = message;
		if (!node.containsKey(messageParsed)) {
			// state // message_param
			String[] message_splitted = messageParsed.split("\\/\\/");
			if (message_splitted.length <= 1 || !node.containsKey(message_splitted[0])) {
				Log.d("FPhiWidget", actualState + "->" + message);
				return;
			}
			messageParsed = message_splitted[0];
		}
		String state = node.get(messageParsed);
		if (state == null) {
			Log.d("FPhiWidget", actualState + "->" + messageParsed + " -X->");
			return;
		}
		// The state changes only when a handler is set; with a null handler the graph stays in its
		// current state.
		if (eventHandler != null) {
			Log.d("FPhiWidget", actualState + "->" + messageParsed + " ===> " + state);
			lastTransitionMessage = message;
			actualState = state;
			widgetState = createWidgetState(actualState);
			eventHandler.newState(widgetState, actualState);
		}
	}

	/**
	 * The context must be an Activity, or the cast throws. When called off the UI thread the
	 * transition happens later, so a hasMessageTransition call right after it may still see the
	 * old state.
	 */
	public void sendMessage(String message) {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FPhiWidgetGraph.this.sendMessageSafe(message);
			}
		});

	}
}
