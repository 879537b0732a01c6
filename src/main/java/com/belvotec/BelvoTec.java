/*
 * Runs the whole app from one activity: onCreate builds the editing toolbar and the viewing
 * arrows, and every touch on a button ends in runCommand, which either switches screens or passes
 * layer commands to runLayerCommand for the selected layer. Several methods share state: the
 * current screen, the edit mode, the project's name and its index in the saved list, a shared
 * image waiting in intentUri and a project waiting to be merged. A project is stored as a header
 * file with the save version and layer count, one PNG and one data file per image layer (text
 * layers get only the data file), the final JPEG and a thumbnail; loadLayers reads them back in
 * the same order that saveProject writes them. AUTOCUT runs on a worker thread and reports its
 * progress through a ProgressThread handler to the dialog that onCreateDialog builds.
 */
package com.belvotec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * The app's activity: the home screen, the montage editor, saved montages and the project list.
 */
public class BelvoTec extends Activity {
	// commands of the toolbars and home buttons, and the request codes of the images they ask for
	static final int CMD_HOME = 10, CMD_TURN_90 = 11, CMD_FLIP_X = 12, CMD_CROP = 13, CMD_FLIP_Y = 14,
			CMD_DUPLICATE = 15, CMD_ROTATE = 16, CMD_DELETE_LAYER = 17, CMD_MONTAGES = 18, CMD_ADD_IMAGE = 20,
			CMD_ADD_TEXT = 21, CMD_EDIT_TEXT = 22, CMD_SAVE = 23, CMD_CUT = 30, CMD_ERASE = 31, CMD_KEEP = 32,
			CMD_REMOVE = 33, CMD_BRUSH = 34, CMD_UNDO = 35, CMD_REVERT = 36, CMD_AUTOCUT = 37, CMD_DONE = 38,
			CMD_ABOUT = 52, CMD_OPEN_IMAGE = 57, CMD_TAKE_PHOTO = 58, CMD_HELP = 59, CMD_PURCHASES = 60,
			CMD_PREVIOUS = 70, CMD_NEXT = 71, CMD_EDIT = 72, CMD_SHARE = 73, CMD_DELETE_PROJECT = 74;
	/**
	 * Written at the start of every project file and passed to each layer's write; loadLayers
	 * reads the stored string back and hands it to each layer's read.
	 */
	static final String SAVE_VERSION = "sn20130225";
	/**
	 * Filled by log from any thread under a lock on the list itself; uploadLog copies it under the
	 * same lock.
	 */
	static final ArrayList<String> logLines = new ArrayList<String>();

	MontageView montageView;
	/**
	 * The list of saved montages that setScreen shows on PROJECT_LOAD and hides on every other
	 * screen.
	 */
	ProjectListPanel projectLister;
	/**
	 * Buttons of the EDIT screen; onTouchEvent hit-tests it and updateMainToolbar enables its
	 * tools.
	 */
	ButtonPanel mainToolbar;
	/**
	 * Buttons of the VIEW and EXPORT screens.
	 */
	ButtonPanel viewArrows;
	HomeButtonLayout homeArrows;
	PurchaseStore purchaseStore;
	Uri intentUri;
	/**
	 * Position of the current project in MontageStorage.listProjectNames(), or -1 when it is not
	 * there yet; the Previous and Next arrows step from it.
	 */
	int projectIndex = -1;
	/**
	 * Name of a project whose layers addToProject loads into another one; an empty string means
	 * none is waiting.
	 */
	String projectToMerge = "";
	/**
	 * Name the project is saved under; resetProject gives each new project one built from the
	 * current time down to the millisecond.
	 */
	String projectName;
	boolean showTips = true;
	ProgressDialog loadingDialog;
	ProgressThread progressThread;
	// the home backgrounds that RenderThread keeps, landscape and portrait
	Bitmap previewBitmap, exportBitmap;
	/**
	 * Volatile so that a screen set by setScreen is seen at once by any thread that reads it
	 * through getCurrentScreen or isScreen.
	 */
	private volatile ViewMode screen = ViewMode.HOME;
	private EditMode editMode = EditMode.COMP;
	/**
	 * Top of the visible window frame, measured on each focus change; stays 0 until the first one.
	 */
	private int statusBarHeight;
	/**
	 * Set on ACTION_DOWN; while true, the rest of the gesture is swallowed, so a drag that began
	 * on a button never reaches a layer.
	 */
	private boolean toolbarTouched;

	/**
	 * Writes to the system log and to logLines; after the 1001st line is added the oldest one is
	 * dropped, so the list holds at most 1000 lines.
	 */
	static void log(String s) {
		Log.d("BelvoTec", s);
		synchronized (logLines) {
			logLines.add(s);
			if (logLines.size() > 1000) {
				logLines.remove(0);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		montageView = (MontageView) findViewById(R.id.montage);
		montageView.setMontage(this);
		montageView.setTextView((TextView) findViewById(R.id.status));
		// Large icons get a 100-pixel layer icon, others 50.
		montageView.setLayerIconSize(ImageUtils.useLargeIcons() ? 100 : 50);
		projectLister = new ProjectListPanel(this, this);
		homeArrows = new HomeButtonLayout(getResources());

		// Home anchors the editing toolbar, the tools follow in the order of the array below, Add
		// is the primary button and Done the secondary one.
		mainToolbar = new ButtonPanel();
		mainToolbar.setAnchorButton(toolButton(CMD_HOME, R.drawable.tool_home));
		// Each row pairs a command id with its icon; the id is what the toolbar's layerAt returns
		// and runCommand receives.
		int[][] tools = {{CMD_SAVE, R.drawable.tool_save}, {CMD_CROP, R.drawable.tool_crop},
				{CMD_ROTATE, R.drawable.tool_rotate}, {CMD_TURN_90, R.drawable.tool_turn},
				{CMD_FLIP_X, R.drawable.tool_flip_x}, {CMD_FLIP_Y, R.drawable.tool_flip_y},
				{CMD_DUPLICATE, R.drawable.tool_copy}, {CMD_DELETE_LAYER, R.drawable.tool_delete},
				{CMD_ADD_TEXT, R.drawable.tool_text}, {CMD_EDIT_TEXT, R.drawable.tool_edit_text},
				{CMD_CUT, R.drawable.tool_cut}, {CMD_ERASE, R.drawable.tool_erase}, {CMD_KEEP, R.drawable.tool_keep},
				{CMD_REMOVE, R.drawable.tool_remove}, {CMD_BRUSH, R.drawable.tool_brush},
				{CMD_UNDO, R.drawable.tool_undo}, {CMD_REVERT, R.drawable.tool_revert},
				{CMD_AUTOCUT, R.drawable.tool_autocut}};
		for (int[] tool : tools) {
			mainToolbar.addButton(toolButton(tool[0], tool[1]));
		}
		mainToolbar.setPrimaryButton(toolButton(CMD_ADD_IMAGE, R.drawable.tool_add));
		mainToolbar.setSecondaryButton(toolButton(CMD_DONE, R.drawable.tool_done));

		viewArrows = new ButtonPanel();
		viewArrows.setAnchorButton(toolButton(CMD_HOME, R.drawable.tool_home));
		viewArrows.addButton(toolButton(CMD_NEXT, R.drawable.tool_next));
		viewArrows.addButton(toolButton(CMD_DELETE_PROJECT, R.drawable.tool_delete));
		viewArrows.addButton(toolButton(CMD_SHARE, R.drawable.tool_share));
		viewArrows.addButton(toolButton(CMD_EDIT, R.drawable.tool_edit));
		viewArrows.addButton(toolButton(CMD_PREVIOUS, R.drawable.tool_prev));

		// The toolbars must exist before resetProject, whose updateLayers call fills mainToolbar
		// with layer buttons.
		purchaseStore = new PurchaseStore(this, this);
		MontageStorage.setProjectName(getString(R.string.app_name));
		MontageStorage.createDirectories();
		resetProject();
		boolean accepted = new EulaDialog(this, this).showEulaIfNeeded();
		runCommand(CMD_HOME);
		// When the EULA is not yet accepted, a shared image is only kept in intentUri;
		// showImportantNews asks about it later.
		receiveSharedImage(getIntent(), accepted);
	}

	/**
	 * Decodes the icon with the shared icon options and doubles its scale when large icons are in
	 * use.
	 */
	private ButtonLayer toolButton(int id, int drawable) {
		return new ButtonLayer(id, BitmapFactory.decodeResource(getResources(), drawable, ImageUtils.getIconDecodeOptions()),
				ImageUtils.useLargeIcons() ? 2f : 1f);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this intent instead of the one that started
		// the activity.
		setIntent(intent);
		receiveSharedImage(intent, true);
	}

	/**
	 * Keeps the image another app shares with this one, and asks what to do with it once the EULA
	 * is accepted.
	 */
	private void receiveSharedImage(Intent intent, boolean ask) {
		// Only ACTION_SEND with an image MIME type is taken; any other intent leaves intentUri
		// unchanged.
		if (Intent.ACTION_SEND.equals(intent.getAction()) && intent.getType() != null
				&& intent.getType().startsWith("image/")) {
			intentUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if (ask) {
				askWhatToDoWithImage();
			}
		}
	}

	private void askWhatToDoWithImage() {
		// The listeners are in the order of the dialog's items, so the index of the tapped item
		// picks the matching one: 0 starts a new montage, 3 cancels.
		final DialogInterface.OnClickListener[] choices = {new ImageToNewProjectListener(this),
				new ImageToCurrentProjectListener(this), new ImageAddHintListener(this), new ClearSelectionCancelListener(this)};
		new AlertDialog.Builder(this).setTitle("Add the image to")
				.setItems(new String[] {"A new montage", "This montage", "Another montage", "Cancel"},
						(dialog, which) -> choices[which].onClick(dialog, which))
				.show();
	}

	void showImportantNews() {
		// Shows the welcome tip, then asks about any shared image that receiveSharedImage kept
		// without asking.
		showTip(TipType.FIRST_TIME);
		if (intentUri != null) {
			askWhatToDoWithImage();
		}
	}

	@Override
	protected void onDestroy() {
		purchaseStore.dispose();
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// The top of the visible frame is the height of the status bar, which onTouchEvent passes
		// to the home buttons to line up raw touch coordinates.
		statusBarHeight = frame.top;
	}

	// screen

	int getScreenWidth() {
		return getResources().getDisplayMetrics().widthPixels;
	}

	int getScreenHeight() {
		return getResources().getDisplayMetrics().heightPixels;
	}

	/** The shorter side of the screen. */
	int getScreenSize() {
		return Math.min(getScreenWidth(), getScreenHeight());
	}

	int getStatusBarHeight() {
		return statusBarHeight;
	}

	/** Scales a size meant for a screen whose shorter side is 480 pixels. */
	int scaleToScreen(int size) {
		// Integer arithmetic: on a 720 by 1280 screen, 48 becomes 48 * 720 / 480 = 72.
		return size * getScreenSize() / 480;
	}

	int dpToPx(int dp) {
		// Rounds to the nearest pixel: 11 dp at density 1.5 gives 16.5 + 0.5 = 17.
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

	/** The longest side a layer's image may have; larger images are scaled down to it. */
	int getMaxLayerSize() {
		// On a 1080 by 1920 screen the limit is 3840 pixels.
		return 2 * Math.max(getScreenWidth(), getScreenHeight());
	}

	int getLayerMaxSize() {
		return getMaxLayerSize();
	}

	String buildOutOfMemoryMessage(String what, String code) {
		return "Not enough memory " + what + " (error " + code + "). Please close other apps and try again.";
	}

	void setScreen(ViewMode mode) {
		screen = mode;
		// The null check lets this run before onCreate has created the panel.
		if (projectLister != null) {
			if (mode == ViewMode.PROJECT_LOAD) {
				projectLister.show();
			} else {
				projectLister.hide();
			}
		}
	}

	ViewMode getCurrentScreen() {
		return screen;
	}

	boolean isScreen(ViewMode mode) {
		return screen == mode;
	}

	void setStatusText(String text) {
		// Goes through the view's handler, so the status text view is changed on the handler's
		// thread whichever thread calls this; empty text hides the view.
		Message msg = montageView.handler.obtainMessage();
		Bundle b = new Bundle();
		b.putString("text", text);
		b.putInt("viz", text.length() > 0 ? View.VISIBLE : View.INVISIBLE);
		msg.setData(b);
		montageView.handler.sendMessage(msg);
	}

	void setEditMode(EditMode mode) {
		// The mode is pushed to the view and to ImageLayer's shared mode before the toolbar
		// refresh, which reads editMode.
		editMode = mode;
		montageView.setMode(mode);
		ImageLayer.setEditMode(mode);
		updateMainToolbar(getSelectedLayer());
		if (mode == EditMode.AUTO) {
			setStatusText("Draw a stroke with Keep on what to keep and one with Remove on the background");
			showTip(TipType.AUTOCUT);
		} else if (mode == EditMode.MANUAL) {
			setStatusText("Rub with Remove to erase, with Keep to bring back");
		} else {
			setStatusText("");
		}
	}

	@Override
	public void onBackPressed() {
		// Back steps out one level: from a cut mode to COMP, then home; from EXPORT to the editor;
		// from VIEW to the project list; from the list home, dropping any pending merge and shared
		// image; on HOME the platform's default applies.
		switch (screen) {
		case EDIT:
			if (editMode != EditMode.COMP) {
				setEditMode(EditMode.COMP);
			} else {
				runCommand(CMD_HOME);
			}
			break;
		case EXPORT:
			runCommand(CMD_EDIT);
			break;
		case VIEW:
			openProjectList();
			break;
		case PROJECT_LOAD:
			projectToMerge = "";
			intentUri = null;
			runCommand(CMD_HOME);
			break;
		default:
			super.onBackPressed();
		}
	}

	// touches

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int x = (int) event.getX();
		int y = (int) event.getY();
		// On HOME only ACTION_UP counts, tested with raw screen coordinates against the home
		// buttons.
		if (isScreen(ViewMode.HOME)) {
			if (action == MotionEvent.ACTION_UP) {
				int id = homeArrows.getTouchedButtonId((int) event.getRawX(), (int) event.getRawY(), getStatusBarHeight());
				if (id >= 0) {
					runCommand(id);
				}
			}
			return true;
		}
		boolean edit = isScreen(ViewMode.EDIT);
		if (!edit && !isScreen(ViewMode.VIEW) && !isScreen(ViewMode.EXPORT)) {
			return super.onTouchEvent(event);
		}
		// A toolbar command runs on touch down, not on release.
		if (action == MotionEvent.ACTION_DOWN) {
			int id = (edit ? mainToolbar : viewArrows).layerAt(x, y);
			toolbarTouched = id >= 0;
			if (toolbarTouched) {
				runCommand(id);
			}
		}
		if (toolbarTouched) {
			return true;
		}
		ImageLayer layer = edit ? getSelectedLayer() : montageView.viewLayer;
		PointF pt1 = new PointF(event.getX(0), event.getY(0));
		// With one finger pt2 is the same point as pt1.
		PointF pt2 = event.getPointerCount() > 1 ? new PointF(event.getX(1), event.getY(1)) : pt1;
		// The layer gets the touch first; the toolbar is refreshed when it consumed an ACTION_UP,
		// since its state may have changed.
		if (layer != null && layer.onTouchEvent(this, action, pt1, pt2, getCurrentScreen())) {
			if (edit && action == MotionEvent.ACTION_UP) {
				updateMainToolbar(layer);
			}
		} else if (edit && action == MotionEvent.ACTION_UP) {
			int under = montageView.indexAt(x, y);
			// A press held over 1000 ms with a layer selected offers the layer below; a shorter
			// tap selects the topmost layer under the finger, and a tap on no layer changes
			// nothing.
			if (layer != null && event.getEventTime() - event.getDownTime() > 1000) {
				offerLayerBelow(x, y);
			} else if (under >= 0) {
				setCurrentLayer(under);
			}
		}
		return true;
	}

	/** After a long tap, offers the layer under the finger below the selected one. */
	private void offerLayerBelow(int x, int y) {
		// Walks down from just below the selected layer, so the nearest layer beneath under the
		// point is offered; when none contains it no dialog appears.
		for (int i = montageView.selectedIndex - 1; i >= 0; i--) {
			if (montageView.layers.elementAt(i).containsPoint(x, y)) {
				new AlertDialog.Builder(this).setMessage("Select the layer below?")
						.setPositiveButton("Select", new LayerSelectClickListener(this, i))
						.setNegativeButton("Cancel", new CancelDialogListener(this)).show();
				return;
			}
		}
	}

	// commands

	void runCommand(int id) {
		log("runCommand " + id);
		// Ids from 100 up select a layer: 103 selects the layer at index 3.
		if (id >= 100) {
			setCurrentLayer(id - 100);
			return;
		}
		String[] names;
		switch (id) {
		case CMD_HOME:
			setScreen(ViewMode.HOME);
			setStatusText("");
			break;
		case CMD_MONTAGES:
			openProjectList();
			break;
		case CMD_ABOUT:
			showAbout();
			break;
		case CMD_OPEN_IMAGE:
		case CMD_ADD_IMAGE:
			// The command id is the request code, so onActivityResult can tell an image for a new
			// project from one added to the current project.
			startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), id);
			break;
		case CMD_TAKE_PHOTO:
			// The camera writes to photo.jpg in the app directory, and onActivityResult reads the
			// photo back from that file rather than from the returned intent.
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
					.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getPhotoFile())), id);
			break;
		case CMD_HELP:
			new HelpLinkListener(this).onClick(montageView);
			break;
		case CMD_PURCHASES:
			purchaseStore.showPurchaseList(this, this);
			purchaseStore.queryInventory();
			break;
		case CMD_SAVE:
			export();
			break;
		case CMD_ADD_TEXT:
			EditText text = new EditText(this);
			new AlertDialog.Builder(this).setTitle("Add a text").setView(text)
					.setPositiveButton("OK", new AddTextLayerListener(this, text))
					.setNegativeButton("Cancel", new CancelDialogListener(this)).show();
			break;
		case CMD_CUT:
			setEditMode(EditMode.AUTO);
			break;
		case CMD_ERASE:
			setEditMode(EditMode.MANUAL);
			break;
		case CMD_DONE:
			setEditMode(EditMode.COMP);
			break;
		case CMD_PREVIOUS:
		case CMD_NEXT:
			names = MontageStorage.listProjectNames();
			// From projectIndex 2, Next loads the project at index 3 if the list has one; past
			// either end nothing happens.
			int next = projectIndex + (id == CMD_NEXT ? 1 : -1);
			if (next >= 0 && next < names.length) {
				projectIndex = next;
				loadProject(names[next]);
			}
			break;
		case CMD_EDIT:
			setScreen(ViewMode.EDIT);
			updateLayers();
			break;
		case CMD_SHARE:
			shareProject(projectName);
			break;
		case CMD_DELETE_PROJECT:
			// the neighbour to show once the project is gone; its index counts without the project
			names = MontageStorage.listProjectNames();
			// Example: with names a, b, c and b viewed at index 1, the neighbour is c at 2, passed
			// as index min(2, 1) = 1; with c viewed, b at 1 is passed as 1; with a single project
			// the neighbour is -1 and an empty name is passed.
			int neighbour = projectIndex + 1 < names.length ? projectIndex + 1 : projectIndex - 1;
			new AlertDialog.Builder(this).setMessage("Delete the montage " + projectName + "?")
					.setPositiveButton("Delete", new DeleteViewedProjectConfirmListener(this,
							neighbour < 0 ? -1 : Math.min(neighbour, projectIndex), neighbour < 0 ? "" : names[neighbour], projectName))
					.setNegativeButton("Cancel", new CancelDialogListener(this)).show();
			break;
		default:
			// Every other command acts on the selected layer and is ignored when there is none.
			ImageLayer layer = getSelectedLayer();
			if (layer != null) {
				runLayerCommand(id, layer);
				updateMainToolbar(layer);
			}
		}
	}

	private void runLayerCommand(int id, ImageLayer layer) {
		switch (id) {
		case CMD_CROP:
			if (mainToolbar.isLayerChecked(CMD_CROP)) {
				setStatusText("Turn the layer to a multiple of 90 degrees to crop it");
			} else {
				// Toggles cropping: a layer that was not cropping starts, one that was stops, and
				// the tip is shown only when cropping begins.
				layer.startCrop(!layer.isCropping(), getScreenWidth(), getScreenHeight());
				if (layer.isCropping()) {
					setStatusText("Drag the red frame, then double tap to crop");
					showTip(TipType.CROP);
				}
			}
			break;
		case CMD_ROTATE:
			layer.setRotating(true);
			setStatusText("Drag sideways to rotate");
			break;
		case CMD_TURN_90:
			layer.transform.rotateBy90();
			layer.refreshIcon();
			break;
		case CMD_FLIP_X:
			layer.transform.toggleFlipX();
			layer.refreshIcon();
			break;
		case CMD_FLIP_Y:
			layer.transform.toggleFlipY();
			layer.refreshIcon();
			break;
		case CMD_DUPLICATE:
			if (montageView.duplicateLayer(montageView.selectedIndex)) {
				updateLayers();
			}
			break;
		case CMD_DELETE_LAYER:
			new AlertDialog.Builder(this).setMessage("Delete this layer?")
					.setPositiveButton("Delete", new RemoveLayerConfirmListener(this))
					.setNegativeButton("Cancel", new CancelDialogListener(this)).show();
			break;
		case CMD_EDIT_TEXT:
			EditText text = new EditText(this);
			text.setText(layer.getTextString());
			new AlertDialog.Builder(this).setTitle("Edit the text").setView(text)
					.setPositiveButton("OK", new TextLayerEditListener(this, text, layer))
					.setNegativeButton("Cancel", new CancelDialogListener(this)).show();
			break;
		case CMD_KEEP:
		case CMD_REMOVE:
			// Keep and Remove set one shared flag on the layer's strokes; updateMainToolbar checks
			// whichever button matches it.
			layer.strokes.keep = id == CMD_KEEP;
			break;
		case CMD_BRUSH:
			// Steps to the next brush size; after the last size comes the first.
			layer.setBrush(BrushSize.values()[(layer.getBrush().ordinal() + 1) % BrushSize.values().length]);
			setStatusText("Brush size: " + layer.getBrush());
			break;
		case CMD_UNDO:
			// In MANUAL mode undo restores the image kept before the last change; otherwise it
			// drops the last stroke and redraws the strokes only if there was one to drop.
			if (editMode == EditMode.MANUAL) {
				layer.retrieveUndoImage();
				layer.refreshIcon();
			} else if (layer.undoLastStroke()) {
				layer.redrawStrokes();
			}
			break;
		case CMD_REVERT:
			layer.revertImage();
			break;
		case CMD_AUTOCUT:
			// Shows the progress dialog of onCreateDialog, then starts the ProgressThread and
			// hands its handler to AutoCut, which posts percent and text to it from its own
			// thread.
			showDialog(0);
			progressThread = new ProgressThread(this, new ProgressHandler(this));
			progressThread.start();
			new Thread(new AutoCut(this, layer, progressThread.handler)).start();
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Every dialog id gets this bar; it cannot be cancelled, so it stays up while AUTOCUT
		// runs.
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		loadingDialog.setMessage("AUTOCUT");
		loadingDialog.setCancelable(false);
		return loadingDialog;
	}

	void showErrorDialog() {
		new AlertDialog.Builder(this).setTitle("AUTOCUT stopped")
				.setMessage("Sorry, AUTOCUT stopped with an unexpected error. Would you like to e-mail us a report?")
				.setPositiveButton("E-mail", new NativeCrashEmailClickListener(this))
				.setNegativeButton("No", new CancelDialogListener(this)).show();
	}

	// layers

	ImageLayer getSelectedLayer() {
		// Null when selectedIndex is not valid, such as the -1 that resetProject sets.
		return montageView.isValidLayer(montageView.selectedIndex)
				? montageView.layers.elementAt(montageView.selectedIndex) : null;
	}

	void setCurrentLayer(int index) {
		montageView.setSelectedIndex(index);
		updateLayerToolbar(getSelectedLayer());
	}

	/** Gives the toolbar one layer button per layer, in the layers' order. */
	void updateLayers() {
		synchronized (montageView.layers) {
			// The toolbar gets a copy of the layer list, made under the list's lock so other
			// threads cannot change it mid-copy; the selection is then reapplied to refresh the
			// checks and tools.
			mainToolbar.setLayerOrder(new ArrayList<ImageLayer>(montageView.layers));
		}
		setCurrentLayer(montageView.selectedIndex);
	}

	/** Checks the layer's button and sets the tools for it. */
	void updateLayerToolbar(ImageLayer layer) {
		mainToolbar.checkLayer(montageView.layers.indexOf(layer));
		updateMainToolbar(layer);
	}

	/** Shows the tools that the edit mode and the layer's state allow. */
	void updateMainToolbar(ImageLayer layer) {
		// COMP enables the layer tools; the other modes enable the stroke tools, and only for
		// image layers, since image is false for text layers and for no layer.
		boolean comp = editMode == EditMode.COMP;
		boolean image = layer != null && !layer.hasTextLayer();
		for (int id : new int[] {CMD_CROP, CMD_ROTATE, CMD_TURN_90, CMD_FLIP_X, CMD_FLIP_Y, CMD_DUPLICATE, CMD_DELETE_LAYER}) {
			mainToolbar.setLayerEnabled(id, comp && layer != null);
		}
		mainToolbar.setLayerEnabled(CMD_SAVE, comp && !montageView.layers.isEmpty());
		mainToolbar.setLayerEnabled(CMD_ADD_TEXT, comp);
		mainToolbar.setLayerEnabled(CMD_EDIT_TEXT, comp && layer != null && layer.hasTextLayer());
		mainToolbar.setLayerEnabled(CMD_CUT, comp && image);
		mainToolbar.setLayerEnabled(CMD_ERASE, comp && image);
		// Crop is locked for text layers and for layers not turned to a multiple of 90 degrees.
		mainToolbar.setLayerLocked(CMD_CROP, layer != null && (!layer.isAxisAligned() || layer.hasTextLayer()));
		for (int id : new int[] {CMD_KEEP, CMD_REMOVE, CMD_BRUSH, CMD_UNDO}) {
			mainToolbar.setLayerEnabled(id, !comp && image);
		}
		// image is false when layer is null, so layer.strokes is read only for an image layer.
		mainToolbar.setLayerChecked(CMD_KEEP, image && layer.strokes.keep);
		mainToolbar.setLayerChecked(CMD_REMOVE, image && !layer.strokes.keep);
		// AUTOCUT needs the AUTO mode and at least one stroke of each kind, the same test that
		// AutoCut itself makes.
		mainToolbar.setLayerEnabled(CMD_AUTOCUT, editMode == EditMode.AUTO && image
				&& layer.hasForegroundStrokes() && layer.hasBackgroundStrokes());
		mainToolbar.setLayerEnabled(CMD_REVERT, editMode == EditMode.MANUAL && image && layer.hasCopyRevealImage());
		mainToolbar.setPrimaryActive(comp);
	}

	/** What the user is to do next on a layer in AUTO mode. */
	String getLayerHint(ImageLayer layer) {
		if (!layer.hasForegroundStrokes()) {
			return "Now pick Keep and draw a stroke on what to keep.";
		}
		if (!layer.hasBackgroundStrokes()) {
			return "Now pick Remove and draw a stroke on the background.";
		}
		return "Press Auto cut to cut out what to keep.";
	}

	void removeSelectedLayer() {
		synchronized (montageView.layers) {
			if (!montageView.isValidLayer(montageView.selectedIndex)) {
				return;
			}
			montageView.layers.remove(montageView.selectedIndex);
			// After a removal the top layer is selected, or -1 when no layer is left.
			montageView.setSelectedIndex(montageView.layers.size() - 1);
		}
		updateLayers();
	}

	/** Starts a new, empty project. */
	void resetProject() {
		synchronized (montageView.layers) {
			// The render thread releases the layers under the lock on the layer list, and the
			// selection is cleared with them.
			montageView.getThread().releaseLayers();
			montageView.setSelectedIndex(-1);
		}
		// The undo image is static in ImageLayer, so it is cleared here with the old layers.
		ImageLayer.clearUndoImage();
		// The pattern runs down to milliseconds, so two projects started in the same second still
		// get different names.
		projectName = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		updateLayers();
	}

	private File getPhotoFile() {
		return new File(MontageStorage.getAppDirectory(), "photo.jpg");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request codes are the command ids; opening an image or taking a photo starts a new
		// project, while adding an image keeps the current layers, and a result other than
		// RESULT_OK changes nothing.
		if (requestCode == CMD_OPEN_IMAGE || requestCode == CMD_TAKE_PHOTO || requestCode == CMD_ADD_IMAGE) {
			if (resultCode != RESULT_OK) {
				return;
			}
			if (requestCode != CMD_ADD_IMAGE) {
				resetProject();
				setEditMode(EditMode.COMP);
			}
			handleIntent(requestCode == CMD_TAKE_PHOTO ? Uri.fromFile(getPhotoFile()) : data == null ? null : data.getData(), -1);
			setScreen(ViewMode.EDIT);
		} else if (!purchaseStore.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Adds the image at the uri as a new layer on top of the others; the callers pass -1 as index.
	 */
	void handleIntent(Uri uri, int index) {
		Bitmap bitmap = readImage(uri);
		if (bitmap == null) {
			Toast.makeText(getApplicationContext(), "Sorry, this image could not be read.", Toast.LENGTH_LONG).show();
			return;
		}
		// The toolbar and the tip are refreshed only when the view accepted the new layer.
		if (montageView.addImageLayer(bitmap, uri, true)) {
			updateLayers();
			showTip(TipType.VIEW_EDIT);
		}
	}

	/** Reads an image, scaled down to the layer size limit; null when it cannot be read. */
	private Bitmap readImage(Uri uri) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the size, without decoding the pixels.
			options.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			int limit = getMaxLayerSize();
			int longest = Math.max(options.outWidth, options.outHeight);
			// A size of 0 or less means the stream could not be decoded.
			if (longest <= 0) {
				return null;
			}
			options = ImageUtils.getDecodeOptions();
			options.inSampleSize = 1;
			// Halves until one more halving would fall below the limit: 8000 pixels against a
			// limit of 3840 stops at a sample size of 2, decoding 4000 pixels, which the step
			// below scales to 3840.
			while (longest / (options.inSampleSize * 2) >= limit) {
				options.inSampleSize *= 2;
			}
			in = getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			if (bitmap != null && Math.max(bitmap.getWidth(), bitmap.getHeight()) > limit) {
				float scale = (float) limit / Math.max(bitmap.getWidth(), bitmap.getHeight());
				bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
						Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
			}
			return bitmap;
		} catch (OutOfMemoryError e) {
			// Out of memory shows an alert with code 1.1 and returns null.
			new AlertWindow(buildOutOfMemoryMessage("to open this image", "1.1"), this);
		} catch (Exception e) {
			log("Could not read image " + uri + ": " + e);
		}
		return null;
	}

	// projects

	void openProjectList() {
		refreshProjectList();
		setScreen(ViewMode.PROJECT_LOAD);
		// The tip differs when no montage has been saved yet.
		showTip(getProjectCount() == 0 ? TipType.VIEW_GRID_FIRST_TIME : TipType.VIEW_GRID);
	}

	void refreshProjectList() {
		projectLister.setEntries(MontageStorage.listProjectNames());
	}

	int getProjectCount() {
		return MontageStorage.listProjectNames().length;
	}

	void showProjectMenu(String name) {
		new AlertDialog.Builder(this).setTitle(name)
				.setItems(new String[] {"Open", "Add an image", "Rename", "Share", "Delete", "Merge into another montage"},
						new ProjectActionMenuListener(this, name))
				.show();
	}

	/** Renders the montage and shows it for cropping; a double tap then saves it. */
	private void export() {
		// The render thread draws the whole montage; null means there is nothing to draw.
		Bitmap bitmap = montageView.getThread().exportBitmap();
		if (bitmap == null) {
			new AlertWindow("There is nothing to save yet: add an image first.", this);
			return;
		}
		setScreen(ViewMode.EXPORT);
		synchronized (montageView.viewLayer) {   // RenderThread draws it under this lock
			// The crop rectangle is inclusive, so an 800 by 600 image starts with (0, 0, 799,
			// 599), the whole image.
			montageView.viewLayer.setCropRect(new Rect(0, 0, bitmap.getWidth() - 1, bitmap.getHeight() - 1));
			montageView.viewLayer.setBitmap(bitmap, this);
		}
		updateViewArrows();
		setStatusText("Drag the red frame to crop, then double tap to save");
	}

	/**
	 * Saves the project: its layers, the final image (the crop of viewLayer applied, watermarked
	 * unless the watermark was bought away) and its thumbnail.
	 */
	void saveProject(boolean showMessages) {
		String name = projectName;
		// Layout: the version string, the layer count, then one boolean per layer telling whether
		// it is text; image pixels and layer data go to separate files per layer index.
		try (DataOutputStream project = new DataOutputStream(new FileOutputStream(MontageStorage.getProjectFilePath(name)))) {
			project.writeUTF(SAVE_VERSION);
			// The lock keeps the layer count written above equal to the number of layers written.
			synchronized (montageView.layers) {
				project.writeInt(montageView.layers.size());
				for (int i = 0; i < montageView.layers.size(); i++) {
					ImageLayer layer = montageView.layers.elementAt(i);
					project.writeBoolean(layer.hasTextLayer());
					if (!layer.hasTextLayer()) {
						// the image where it stood before its crop, so that read() crops it again
						Rect r = layer.getImageRect();
						// The rectangle's right and bottom are inclusive: a rect of (10, 20, 109,
						// 219) gives a 110 by 220 bitmap with the image drawn at (10, 20).
						Bitmap uncropped = Bitmap.createBitmap(r.right + 1, r.bottom + 1, Bitmap.Config.ARGB_8888);
						new Canvas(uncropped).drawBitmap(layer.getBitmap(), r.left, r.top, null);
						writeImage(uncropped, Bitmap.CompressFormat.PNG, MontageStorage.getResizedImagePath(name, i));
					}
					try (DataOutputStream data = new DataOutputStream(new FileOutputStream(MontageStorage.getLayerFilePath(name, i)))) {
						layer.write(data, SAVE_VERSION);
					}
				}
			}
			ImageLayer result = montageView.viewLayer;
			// Cropping and watermarking change viewLayer itself before its bitmap is written as
			// the final JPEG.
			result.applyCrop();
			if (!purchaseStore.isWatermarkRemoved()) {
				result.drawWatermark(getString(R.string.app_name));
			}
			writeImage(result.getBitmap(), Bitmap.CompressFormat.JPEG, MontageStorage.getImagePath(name));
			// The thumbnail's longer side is 150: a 1200 by 800 result gives a scale of 0.125 and
			// a 150 by 100 thumbnail.
			float scale = 150f / Math.max(result.getWidth(), result.getHeight());
			writeImage(Bitmap.createScaledBitmap(result.getBitmap(), Math.max(1, (int) (result.getWidth() * scale)),
					Math.max(1, (int) (result.getHeight() * scale)), true), Bitmap.CompressFormat.JPEG,
					MontageStorage.getThumbnailPath(name));
			// The index is looked up again after saving so the Prev and Next arrows know where
			// this project sits; it is -1 when the name is not listed.
			projectIndex = Arrays.asList(MontageStorage.listProjectNames()).indexOf(name);
			if (showMessages) {
				showTip(TipType.FINISH);
			}
		} catch (IOException e) {
			log("Could not save project " + name + ": " + e);
			new AlertWindow("Sorry, the montage could not be saved: " + e.getMessage(), this);
		}
	}

	private static void writeImage(Bitmap bitmap, Bitmap.CompressFormat format, String path) throws IOException {
		OutputStream out = new FileOutputStream(path);
		// Quality 90 applies to JPEG; PNG ignores it.
		bitmap.compress(format, 90, out);
		out.close();
	}

	/** Opens a saved project on the VIEW screen; false when it cannot be read. */
	boolean loadProject(String name) {
		if (!MontageStorage.fileExists(MontageStorage.getProjectFilePath(name))) {
			new AlertWindow("Sorry, the montage " + name + " could not be found.", this);
			return false;
		}
		// resetProject gives a fresh name, so the loaded name is put back before the layers are
		// read.
		resetProject();
		projectName = name;
		loadLayers(name);
		setEditMode(EditMode.COMP);
		setScreen(ViewMode.VIEW);
		synchronized (montageView.viewLayer) {
			montageView.viewLayer.setBitmap(BitmapFactory.decodeFile(MontageStorage.getImagePath(name)), this);
		}
		updateViewArrows();
		showTip(TipType.VIEW_VIEW);
		return true;
	}

	/** Adds the layers of a saved project to the current one. */
	private void loadLayers(String name) {
		try (DataInputStream project = new DataInputStream(new FileInputStream(MontageStorage.getProjectFilePath(name)))) {
			String version = project.readUTF();
			int count = project.readInt();
			for (int i = 0; i < count; i++) {
				// The count before adding shows whether the view took the new layer; when it did
				// not, the rest of the layers are skipped.
				int before = montageView.layers.size();
				if (project.readBoolean()) {
					// Text layers start empty and get their text from the layer's data file.
					montageView.addTextLayer("", false);
				} else {
					String path = MontageStorage.getResizedImagePath(name, i);
					montageView.addImageLayer(BitmapFactory.decodeFile(path, ImageUtils.getDecodeOptions()),
							Uri.fromFile(new File(path)), false);
				}
				if (montageView.layers.size() == before) {
					break;
				}
				ImageLayer layer = montageView.layers.lastElement();
				try (DataInputStream data = new DataInputStream(new FileInputStream(MontageStorage.getLayerFilePath(name, i)))) {
					// The version read from the project header is passed on, as saveProject passed
					// it to write.
					layer.read(data, version);
				}
				layer.refreshIcon();
			}
		} catch (IOException e) {
			log("Could not load project " + name + ": " + e);
			new AlertWindow("Sorry, the montage " + name + " could not be read completely.", this);
		}
		updateLayers();
	}

	/** The arrows to the previous and next project go off at the ends of the list. */
	void updateViewArrows() {
		boolean view = isScreen(ViewMode.VIEW);
		// With projectIndex 0 of three projects, Previous is off and Next on; outside VIEW all
		// four arrows are off, including on EXPORT.
		viewArrows.setLayerEnabled(CMD_PREVIOUS, view && projectIndex > 0);
		viewArrows.setLayerEnabled(CMD_NEXT, view && projectIndex >= 0 && projectIndex < getProjectCount() - 1);
		viewArrows.setLayerEnabled(CMD_SHARE, view);
		viewArrows.setLayerEnabled(CMD_DELETE_PROJECT, view);
	}

	/**
	 * Adds to the project the image shared with the app, else the layers of the project to merge,
	 * else an image the user picks.
	 */
	void addToProject(String name) {
		String source = projectToMerge;
		// The pending merge is cleared before loading, so it is dropped even when the project
		// cannot be opened.
		projectToMerge = "";
		if (!loadProject(name)) {
			return;
		}
		// A shared image wins over a pending merge, which wins over asking for a new image; the
		// picked image arrives later through onActivityResult.
		if (intentUri != null) {
			handleIntent(intentUri, -1);
			intentUri = null;
		} else if (source.length() > 0) {
			loadLayers(source);
		} else {
			runCommand(CMD_ADD_IMAGE);
		}
		setScreen(ViewMode.EDIT);
	}

	void renameProject(final String name) {
		final EditText field = new EditText(this);
		field.setText(name);
		new AlertDialog.Builder(this).setTitle("Rename the montage").setView(field)
				.setPositiveButton("Rename", (dialog, which) -> moveProject(name, getTextFieldString(field)))
				.setNegativeButton("Cancel", new CancelDialogListener(this)).show();
	}

	private void moveProject(String name, String newName) {
		// An empty name or the same name changes nothing.
		if (newName.length() == 0 || newName.equals(name)) {
			return;
		}
		int count = 0;
		try {
			DataInputStream project = new DataInputStream(new FileInputStream(MontageStorage.getProjectFilePath(name)));
			project.readUTF();
			// The layer count from the header tells copyProject how many layer files to copy; if
			// the header cannot be read it stays 0.
			count = project.readInt();
			project.close();
		} catch (IOException e) {
			log("Could not read project " + name + ": " + e);
		}
		if (MontageStorage.copyProject(name, newName, count)) {
			// The old files are deleted only after a successful copy, and the current project
			// follows the new name.
			MontageStorage.deleteProject(name);
			if (name.equals(projectName)) {
				projectName = newName;
			}
		} else {
			new AlertWindow("Sorry, the montage " + name + " could not be renamed.", this);
		}
		refreshProjectList();
	}

	void deleteProject(String name) {
		new AlertDialog.Builder(this).setMessage("Delete the montage " + name + "?")
				.setPositiveButton("Delete", new DeleteProjectConfirmListener(this, name))
				.setNegativeButton("Cancel", new DialogToastListener(this, "The montage was kept.")).show();
	}

	// sharing

	void shareProject(String name) {
		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		CheckBox box = new CheckBox(this);
		box.setText("Write the author and caption into the photo");
		box.setChecked(true);
		form.addView(box);
		EditText author = new EditText(this);
		author.setHint("Author");
		form.addView(author);
		EditText email = new EditText(this);
		email.setHint("Author's e-mail");
		form.addView(email);
		EditText caption = new EditText(this);
		caption.setHint("Caption");
		form.addView(caption);
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Share " + name).setView(form)
				.setPositiveButton("OK", new ShareConfirmListener(this, box, MontageStorage.getImagePath(name), author, email, caption))
				.setNegativeButton("Cancel", new CancelDialogListener(this)).create();
		dialog.show();
		// OK starts disabled; getButton is called after show, before which the dialog has no
		// buttons.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		// The checkbox listener and the text watcher get the dialog so they can change the OK
		// button as the box and fields change.
		box.setOnCheckedChangeListener(new CheckboxToggleListener(this, author, email, dialog));
		RequiredFieldTextWatcher watcher = new RequiredFieldTextWatcher(this, box, dialog, author, email, caption);
		author.addTextChangedListener(watcher);
		email.addTextChangedListener(watcher);
		caption.addTextChangedListener(watcher);
	}

	String getTextFieldString(EditText field) {
		// Surrounding spaces are dropped, so a field of blanks counts as empty.
		return field.getText().toString().trim();
	}

	/** Whether all three fields are filled. */
	boolean allFieldsFilled(EditText fieldOne, EditText fieldTwo, EditText fieldThree) {
		return getTextFieldString(fieldOne).length() > 0 && getTextFieldString(fieldTwo).length() > 0
				&& getTextFieldString(fieldThree).length() > 0;
	}

	void saveExifFields(String path, String author, String email, String caption) {
		try {
			ExifInterface exif = new ExifInterface(path);
			exif.setAttribute(ExifInterface.TAG_ARTIST, author);
			// The e-mail goes into the user comment tag; a write failure is only logged.
			exif.setAttribute(ExifInterface.TAG_USER_COMMENT, email);
			exif.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, caption);
			exif.saveAttributes();
		} catch (IOException e) {
			log("Could not write EXIF to " + path + ": " + e);
		}
	}

	void shareImage(String path, String caption) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/jpeg");
		// The image goes as a file URI and the caption as the text extra, through the system
		// chooser.
		share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
		share.putExtra(Intent.EXTRA_TEXT, caption);
		startActivity(Intent.createChooser(share, "Share the montage"));
	}

	// about, help and tips

	private void showAbout() {
		View about = getLayoutInflater().inflate(R.layout.about, null);
		about.findViewById(R.id.about_logo).setOnClickListener(new HelpCommandClickListener(this));
		about.findViewById(R.id.about_help).setOnClickListener(new HelpLinkListener(this));
		about.findViewById(R.id.about_feedback).setOnClickListener(new ReleaseEmailClickListener(this));
		about.findViewById(R.id.about_rate).setOnClickListener(new MarketLinkClickListener(this));
		about.findViewById(R.id.about_unlock).setOnClickListener(new UnlockClickListener(this));
		about.findViewById(R.id.about_upload_log).setOnClickListener(new UploadLogClickListener(this));
		// The title joins the app name and build number from resources.
		new AlertDialog.Builder(this).setTitle(getString(R.string.app_name) + " - " + getString(R.string.app_build_number))
				.setView(about).setPositiveButton("OK", new CancelDialogListener(this)).show();
		showTip(TipType.BETA_FEEDBACK);
	}

	String getMarketUrl() {
		// Opens the app's own store page by its package name.
		return "market://details?id=" + getPackageName();
	}

	/** Posts the kept log lines to the log server, off the UI thread; the reply picks the tip. */
	void uploadLog() {
		final StringBuilder body = new StringBuilder();
		// The lines are copied under the lock so the network call does not hold it.
		synchronized (logLines) {
			for (String line : logLines) {
				body.append(line).append('\n');
			}
		}
		final String url = getString(R.string.log_upload_url);
		new Thread(() -> {
			boolean sent = false;
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
				OutputStream out = connection.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
				// Only an HTTP 200 reply counts as sent; any other reply or an I/O error shows the
				// failure tip.
				sent = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
				connection.disconnect();
			} catch (IOException e) {
				log("Log upload failed: " + e);
			}
			final TipType tip = sent ? TipType.LOG_UPLOAD_SUCCESS : TipType.LOG_UPLOAD_FAIL;
			// The tip is shown through runOnUiThread, since dialogs must be built on the UI
			// thread.
			runOnUiThread(() -> showTip(tip));
		}).start();
	}

	void showTip(TipType type) {
		// Once showTips is false no tip is shown.
		if (!showTips) {
			return;
		}
		new AlertDialog.Builder(this).setTitle("Tip").setMessage(getTipText(type))
				.setPositiveButton("OK", new CancelDialogListener(this))
				.setNegativeButton("Don't show tips again", new HideTipsClickListener(this)).show();
	}

	private static String getTipText(TipType type) {
		switch (type) {
		case FIRST_TIME:
			return "Welcome! Take a photo or open an image to start a montage.";
		case VIEW_GRID_FIRST_TIME:
			return "The montages you save will show here.";
		case VIEW_GRID:
			return "Tap a montage to open, share, rename, merge or delete it.";
		case VIEW_EDIT:
			return "Drag to move a layer, pinch to zoom it, tap a layer to select it. Press Save when you are done.";
		case VIEW_VIEW:
			return "Browse your montages with Prev and Next; press Edit to change this one.";
		case CROP:
			return "Drag the red handles, then double tap to crop.";
		case AUTOCUT:
			return "Draw a stroke with Keep on what to keep and one with Remove on the background, then press Auto cut.";
		case AUTOCUT_REFINE:
			return "Refine the cut-out with Erase: Remove rubs out, Keep brings back.";
		case FINISH:
			return "Your montage is saved in the Pictures folder.";
		case BETA_FEEDBACK:
			return "Tell us what you think: send us your feedback or upload the log.";
		case LOG_UPLOAD_SUCCESS:
			return "Thank you, the log was uploaded.";
		case LOG_UPLOAD_FAIL:
			return "Sorry, the log could not be uploaded. Please try again later.";
		default:
			// Types without a text here get an empty message.
			return "";
		}
	}
}
