/*
 * Connects a Draw2D figure tree to an SWT Canvas, keeping its own reference to that canvas, a
 * lazily built GraphUpdateManager and a lazily built event dispatcher. addListeners registers one
 * EventHandler on the canvas, and every mouse, key, wheel, traverse and focus event it receives is
 * handed to the dispatcher. Paint and resize events go through the update manager instead, and a
 * resize gives the root figure the canvas client area and updates at once. innerCanvas must be set
 * before addListeners runs, since every listener is added to it.
 */
package com.britevio.boom.gui.graph;

import org.eclipse.draw2d.EventDispatcher;
import org.eclipse.draw2d.GraphUpdateManager;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.SWTEventDispatcher;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class LWS extends LightweightSystem {
	/**An instance of the {@link GraphUpdateManager} to use**/
	GraphUpdateManager um;
	
	/**An instance to the {@link Canvas} to operate over**/
	Canvas innerCanvas = null;

	/** The glue between the canvas and the root figure **/
	private EventDispatcher dispatcher;
	
	/**Resize events are ignored while this is greater than zero**/
	private int ignoreResize;
	
	public LWS(){
		super();
	}
	
	public LWS(Canvas c){
		super(c);
		// Field initializers run only after super(c) returns, so innerCanvas is assigned again
		// here even if the overridden setControl already set it during construction.
		innerCanvas = c;
	}

	/**
	 * Instantiate the MouseListener, MouseTrackListener, MouseMoveListener,
	 * KeyListener to forward the events to the Draw2D root figure.
	 */
	protected void addListeners() {
		// A single handler object serves all the listener interfaces, so every forwarded event
		// goes through the same getEventDispatcher call.
		EventHandler handler = new EventHandler();
		innerCanvas.addMouseListener(handler);
		innerCanvas.addMouseMoveListener(handler);
		innerCanvas.addMouseTrackListener(handler);
		innerCanvas.addKeyListener(handler);
		innerCanvas.addListener(SWT.MouseWheel, handler);
		innerCanvas.addTraverseListener(handler);
		innerCanvas.addFocusListener(handler);
		innerCanvas.addDisposeListener(handler);
		innerCanvas.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				LWS.this.controlResized();
			}
		});
		
		// The event's GC is passed to paint, so drawing is done by the update manager rather than
		// by the canvas.
		innerCanvas.addListener(SWT.Paint, new Listener() {
			public void handleEvent (Event e) {
				paint (e.gc);
			}
		});
	}
	
	public void paint (GC gc) {
		getUpdateManager().paint(gc);
	}
	
	@Override
	public void setControl(Canvas c) {
		innerCanvas = c;
		super.setControl(c);
	}
	
	/**
	 * Creates if necessary a default instance of {@link GraphUpdateManager}
	 */
	@Override
	public GraphUpdateManager getUpdateManager()
	{
		// Built on the first call only, and the root figure is bound at that moment; later calls
		// return the same instance.
		if(um == null){
			um = new GraphUpdateManager();
			um.setRoot(getRootFigure());
		}
		return um;
	}
	
	protected EventDispatcher getEventDispatcher() {
		if (dispatcher == null)
			dispatcher = new SWTEventDispatcher();
		return dispatcher;
	}

	/**
	 * @see org.eclipse.draw2d.LightweightSystem#setEventDispatcher(org.eclipse.draw2d.EventDispatcher)
	 */
	@Override
	public void setEventDispatcher(EventDispatcher dispatcher) {
		// A null dispatcher fails on the next line; otherwise it is bound to the current root
		// figure and to innerCanvas so its events reach this figure tree.
		this.dispatcher = dispatcher;
		dispatcher.setRoot(getRootFigure());
		dispatcher.setControl(innerCanvas);
	}
	
	protected void controlResized()
	{
		// While ignoreResize is above zero the resize is skipped and the root figure keeps its old
		// bounds.
		if (ignoreResize > 0)
			return;
		Rectangle r = new Rectangle(innerCanvas.getClientArea());
		// The root figure uses the canvas's own coordinates, so a client area of (5, 5, 400, 300)
		// becomes root bounds (0, 0, 400, 300).
		r.setLocation(0, 0);
		getRootFigure().setBounds(r);
		getRootFigure().revalidate();
		getUpdateManager().performUpdate();
	}
	
	protected class EventHandler 
	  implements MouseMoveListener, MouseListener, KeyListener,
	             TraverseListener, FocusListener, MouseTrackListener, Listener, DisposeListener 
	{
		public void focusGained(FocusEvent e) {
			getEventDispatcher().dispatchFocusGained(e);
		}

		public void focusLost(FocusEvent e) {
			getEventDispatcher().dispatchFocusLost(e);
		}

		public void handleEvent(Event event) 
		{
			if (event.type == SWT.MouseWheel) 
			{
				getEventDispatcher().dispatchMouseWheelScrolled(event);
			}
		}

		public void keyPressed(KeyEvent e) {
			getEventDispatcher().dispatchKeyPressed(e);
		}

		public void keyReleased(KeyEvent e) {
			getEventDispatcher().dispatchKeyReleased(e);
		}

		public void keyTraversed(TraverseEvent e) {
			// Setting doit to true lets SWT carry out the traversal before the event is also
			// passed to Draw2D.
			e.doit = true;
			getEventDispatcher().dispatchKeyTraversed(e);
		}

		public void mouseDoubleClick(MouseEvent e) {
			getEventDispatcher().dispatchMouseDoubleClicked(e);
		}

		public void mouseDown(MouseEvent e) {
			getEventDispatcher().dispatchMousePressed(e);
		}

		public void mouseEnter(MouseEvent e) {
			getEventDispatcher().dispatchMouseEntered(e);
		}

		public void mouseExit(MouseEvent e) {
			getEventDispatcher().dispatchMouseExited(e);
		}

		public void mouseHover(MouseEvent e) {
			getEventDispatcher().dispatchMouseHover(e);
		}

		public void mouseMove(MouseEvent e) {
			getEventDispatcher().dispatchMouseMoved(e);
		}

		public void mouseUp(MouseEvent e) {
			getEventDispatcher().dispatchMouseReleased(e);
		}

		public void widgetDisposed(DisposeEvent e) {
			// When the canvas goes away the update manager is disposed with it.
			getUpdateManager().dispose();
		}
	}

	
}
