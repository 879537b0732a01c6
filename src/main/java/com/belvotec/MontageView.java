/*
 * Keeps a montage's ordered layer stack on a SurfaceView, tracks the selected layer, and answers
 * hit tests and bounds queries. Every layer addition is first capped by canAddLayer, which reads
 * toolbar and screen sizes from the activity, so setMontage must run before any layer is added. A
 * RenderThread created with the view is started when the surface is created, resized on surface
 * changes, and stopped and joined when the surface is destroyed.
 */
package com.belvotec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class MontageView extends SurfaceView implements SurfaceHolder.Callback {

	BelvoTec montage;
	Context context;
		
	/**
	 * duplicateLayer, getLayersRect and the add methods synchronize on this vector while reading
	 * or changing it.
	 */
	public Vector<ImageLayer> layers;
	private int layerIconSize;
	public ImageLayer viewLayer;
	/**
	 * -1 means no selection; setSelectedIndex keeps every layer's isEnabled flag in step with it.
	 */
	public int selectedIndex = -1;
	EditMode editMode = EditMode.COMP;
	
	private RenderThread thread;
	boolean running = false;
	
	Handler handler;
	
	Paint paint;
	SurfaceHolder holder;
	int mode;
	TextView statusText;
	
	public MontageView(Context c, AttributeSet as) {
		super(c, as);
		this.context = c;
		
		viewLayer = new ImageLayer(0, context, montage, true);
		layers = new Vector<ImageLayer>(0);
		
		SurfaceHolder sh = getHolder();
		sh.addCallback(this);
		
		thread = new RenderThread(this, sh, c, new MessageHandler(this));
		setFocusable(true);
	}
	
	public void setMontage(BelvoTec montage){
		this.montage = montage;
		viewLayer.setMontage(this.montage);
	}
	
	public void setMode(EditMode mode){
		this.editMode = mode;
	}
	
	public EditMode getMode(){
		return editMode;
	}

	
	final boolean isValidLayer(int i) {
		return ((i >= 0) && (i < layers.size()));
	}
	
	/**
	 * Stores the index even when invalid, clears isEnabled on every layer, then enables only the
	 * selected one; -1 leaves all layers disabled.
	 */
	public void setSelectedIndex(int index) {
		selectedIndex = index;
		Iterator<ImageLayer> it = layers.iterator();
		while (it.hasNext()) {
			it.next().isEnabled = false;
		}
		if(isValidLayer(index))
			layers.elementAt(selectedIndex).isEnabled = true;
	}
	
	/**
	 * Returns the union of the bounds of all layers
	 * @return a RectF of the bounding box of the project
	 */
	public RectF getLayersRect(){
		// Starts empty so the first layer's mapped bounds become the result and later ones are
		// unioned in.
		RectF bounds = new RectF(0,0,0,0);
		synchronized(layers){
			Iterator<ImageLayer> it = layers.iterator();
			while (it.hasNext()) {
				ImageLayer layer = it.next();
				// Each layer's bounds go through its transform matrix, so rotation, scale and
				// flips widen the box.
				RectF layerBounds = RectUtils.mapRect(layer.transform.toMatrix(layer.getWidth(), layer.getHeight()),
						layer.getBoundsF());
				if (bounds.isEmpty())
					bounds = layerBounds;
				else
					bounds.union(layerBounds);
			}
		}
		// Clamps right and bottom to at least 0; e.g. layers spanning x -100 to -20 give right 0.
		bounds.right = Math.max(0.0f, bounds.right);
		bounds.bottom = Math.max(0.0f, bounds.bottom);
		return bounds;
	}
	
	/**
	 * Tests each layer in stack order and returns the last index containing the point, or -1; e.g.
	 * hits in 0 and 2 give 2.
	 */
	public int indexAt(float x, float y) {
		List<Integer> stack = new ArrayList<Integer>();
		for (int i = 0; i < layers.size(); i++) {
			if (layers.elementAt(i).containsPoint(x, y)) {
				stack.add(Integer.valueOf(i));
				BelvoTec.log("point " + x + "," + y + " in layer " + i);
			}
		}
		// the last hit is the topmost layer
		switch (stack.size()) {
			case 0:
				BelvoTec.log(" no....");
				return -1;
			case 1:
				return stack.get(0);
			default:
				return stack.get(stack.size() - 1);
		}
	}

	/**
	 * Returns false with no change at the layer limit or when the selection or index is invalid;
	 * otherwise a copy moved 50 along x and y is appended and selected.
	 */
	public boolean duplicateLayer(int index) {
		boolean success = false;
		//first check if we can add this layer
		if(!canAddLayer(true))
			return success;
		ImageLayer newLayer = new ImageLayer(index, layers.elementAt(index), true);
		synchronized(layers){
			if (!isValidLayer(selectedIndex) || !isValidLayer(index) || layers.elementAt(selectedIndex) == null) {
				BelvoTec.log("couldn't add layer");
				return success;
			}
			newLayer.transform.set(newLayer.transform.getX() + 50, newLayer.transform.getY() + 50,
					newLayer.transform.getRotation(), newLayer.transform.getScale(),
					newLayer.transform.getFlipX(), newLayer.transform.getFlipY());
		
			int count = layers.size();
			
			layers.addElement(newLayer);
			
			setSelectedIndex(count);
			
			success = !(layers.elementAt(count).getBitmap() == null);
			
			// A copy without a bitmap is removed and the selection moves to the last remaining
			// layer.
			if (!success) {
				layers.remove(layers.size()-1);
				setSelectedIndex(layers.size()-1);
			}
		}
		return success;
	}
	
	public void setLayerIconSize(int s) {
		layerIconSize = s;
	}
	
	/*
	 * Checks if a layer can be added depending on the screen size
	 */
	public boolean canAddLayer(boolean displayDialog){
		// With a 100px layer button and 5 layers, neededWidth is 700; against 640 available,
		// adding is refused.
		int maxMultiplier = montage.mainToolbar.getLayerButtonWidth();
		
		// one slot per layer plus two more
		int neededWidth = (maxMultiplier)*(layers.size()+2);
		int availWidth = Math.min(montage.getScreenWidth(),montage.getScreenSize());
		
		if(neededWidth > availWidth){
			BelvoTec.log("Reached the maximum number of layers for this display. " + 
					neededWidth + " > " + availWidth);
			if(displayDialog)
				new AlertWindow("Cannot add a new layer.\nMaximum number of layers reached. ",context,montage);
			return false;
			}
		return true;
	}
	
	/**
	 * Appends a text layer and selects it; unlike addImageLayer it neither requires a valid
	 * selection nor reports success.
	 */
	public void addTextLayer(String s, boolean displayDialog) {
		if(!canAddLayer(displayDialog))
			return;
	
		synchronized(layers){
			int count = layers.size();
			layers.addElement(new ImageLayer(layerIconSize, context, montage,displayDialog));
			setSelectedIndex(count);
			layers.elementAt(count).setText(s, montage);
		}
	}
	
	/**
	 * Adds only when the stack is empty or the selection is valid; returns setBitmap's result, and
	 * on failure removes the new layer and selects the last one.
	 */
	public boolean addImageLayer(Bitmap bmp, Uri i, boolean displayDialog) {
		boolean success = false;
		//first check if we can add this layer
		if(!canAddLayer(displayDialog))
			return success;
	
		synchronized (layers) {
			if (layers.isEmpty() || (isValidLayer(selectedIndex) && layers.elementAt(selectedIndex) != null)) {
				int count = layers.size(); // this is the index where this element
							// will be placed
				layers.addElement(new ImageLayer(layerIconSize, context, montage,displayDialog));
				if (count != layers.size()-1) {
					BelvoTec.log("addImageLayer(): couldn't add layer element.");
					return success;
				}
				setSelectedIndex(count);
				layers.elementAt(count).setImageUri(i);
				success = layers.elementAt(count).setBitmap(bmp, montage);
				if (!success) {
					layers.remove(layers.size()-1);
					setSelectedIndex(layers.size()-1);
				}
			}
			else
				BelvoTec.log("addImageLayer(): couldn't add layer");
		}
		return success;
	}
	
	public RenderThread getThread() {
		
		return thread;
	}
	
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		if (!hasWindowFocus) thread.refreshHome();
	}
	
	public void setTextView(TextView textView) {
		this.statusText = textView;
	}
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		thread.setSize(width, height);		
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// A thread that has terminated cannot be started again, so a new one is built. The new one
		// gets the handler field rather than a new MessageHandler.
		if (thread.getState() == Thread.State.TERMINATED) {
			thread = new RenderThread(this, getHolder(), context, handler);
			thread.setRunning(true);
			thread.start();
		}
		else{
			// The thread built in the constructor is started here on the first surface.
			thread.setRunning(true);
			thread.start();
		}
	}
	
	public void surfaceDestroyed(SurfaceHolder holder) {
		// ensure regular thread execution stops
		boolean retry = true;
		thread.setRunning(false);
		// setRunning(false) comes first so the thread can finish; join is retried across
		// interruptions, so this returns only after the thread has ended.
		while (retry) {
			try {
				thread.join();
				retry = false;
			} catch (InterruptedException e) {}
		}
	}
}
