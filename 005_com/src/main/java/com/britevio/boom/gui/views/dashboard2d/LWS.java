/*
 * Draw2d lightweight system bound to an SWT canvas; it paints through a lazily created
 * GraphUpdateManager and routes canvas input to an event dispatcher. addListeners puts one
 * EventHandler on the canvas for mouse, key, traverse, focus, wheel and dispose events, and adds
 * resize and paint listeners. Each handler forwards to getEventDispatcher, which creates an
 * SWTEventDispatcher on first use unless setEventDispatcher has supplied one. A resize resets the
 * root figure to the canvas client area and redraws at once.
 */
package com.britevio.boom.gui.views.dashboard2d;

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

/**
 * LightweightSystem that paints through a GraphUpdateManager and forwards
 * the events of its canvas to its own event dispatcher.
 */
public class LWS extends LightweightSystem
	{
	/**
	 * Created on the first getUpdateManager call with the root figure; paint, resize and dispose
	 * all go through it.
	 */
	GraphUpdateManager um;
	/**
	 * Canvas that receives all listeners; set by the canvas constructor or by setControl.
	 */
	Canvas innerCanvas = null;

	private EventDispatcher dispatcher;
    /**
     * While this is above zero, controlResized returns without changing anything.
     */
    private int ignoreResize;

	public LWS()
		{
		super();
		}

	public LWS(Canvas c)
		{
		super(c);
		innerCanvas = c;
		}

	/**
	 * The EventHandler registers interest in receiving events from the Canvas.
	 */
	protected class EventHandler implements MouseMoveListener, MouseListener, KeyListener, TraverseListener, FocusListener, MouseTrackListener, Listener, DisposeListener
		{
		public void focusGained(FocusEvent e)
			{
			getEventDispatcher().dispatchFocusGained(e);
			}

		public void focusLost(FocusEvent e)
			{
			getEventDispatcher().dispatchFocusLost(e);
			}

		public void handleEvent(Event event)
			{
			// This generic listener is registered only for mouse wheel events; any other type is
			// ignored.
			if (event.type == SWT.MouseWheel)
				{
				getEventDispatcher().dispatchMouseWheelScrolled(event);
				}
			}

		public void keyPressed(KeyEvent e)
			{
			getEventDispatcher().dispatchKeyPressed(e);
			}

		public void keyReleased(KeyEvent e)
			{
			getEventDispatcher().dispatchKeyReleased(e);
			}

		public void keyTraversed(TraverseEvent e)
			{
			// doit is set to true before dispatch, so the traversal goes ahead unless the
			// dispatcher clears it.
			e.doit = true;
			getEventDispatcher().dispatchKeyTraversed(e);
			}

		public void mouseDoubleClick(MouseEvent e)
			{
			getEventDispatcher().dispatchMouseDoubleClicked(e);
			}

		public void mouseDown(MouseEvent e)
			{
			getEventDispatcher().dispatchMousePressed(e);
			}

		public void mouseEnter(MouseEvent e)
			{
			getEventDispatcher().dispatchMouseEntered(e);
			}

		public void mouseExit(MouseEvent e)
			{
			getEventDispatcher().dispatchMouseExited(e);
			}

		public void mouseHover(MouseEvent e)
			{
			getEventDispatcher().dispatchMouseHover(e);
			}

		public void mouseMove(MouseEvent e)
			{
			getEventDispatcher().dispatchMouseMoved(e);
			}

		public void mouseUp(MouseEvent e)
			{
			getEventDispatcher().dispatchMouseReleased(e);
			}

		public void widgetDisposed(DisposeEvent e)
			{
			// Disposing the canvas also disposes the update manager.
			getUpdateManager().dispose();
			}

		}

	/**
	 * Needs innerCanvas set, since every listener is registered on it.
	 */
	protected void addListeners()
		{
		EventHandler handler = new EventHandler();
		innerCanvas.addMouseListener(handler);
		innerCanvas.addMouseMoveListener(handler);
		innerCanvas.addMouseTrackListener(handler);
		innerCanvas.addKeyListener(handler);
		innerCanvas.addListener(SWT.MouseWheel, handler);
		innerCanvas.addTraverseListener(handler);
		innerCanvas.addFocusListener(handler);
		innerCanvas.addDisposeListener(handler);
		innerCanvas.addControlListener(new ControlAdapter()
			{
			public void controlResized(ControlEvent e)
				{
				LWS.this.controlResized();
				}
			});
		innerCanvas.addListener(SWT.Paint, new Listener()
			{
			public void handleEvent(Event e)
				{
				// Paint events draw through the update manager using the GC of the event.
				paint(e.gc);
				}
			});
		}

	public void paint(GC gc)
		{
		getUpdateManager().paint(gc);
		}

	public void setControl(Canvas c)
		{
		// Assigned before the superclass call, so innerCanvas is already set if that call
		// registers listeners through addListeners.
		innerCanvas = c;
		super.setControl(c);
		}

	@Override
	public GraphUpdateManager getUpdateManager()
		{
		if (um == null)
			{
			um = new GraphUpdateManager();
			um.setRoot(getRootFigure());
			}

		return (um);
		}

	protected EventDispatcher getEventDispatcher()
		{
		if (dispatcher == null)
			{
			dispatcher = new SWTEventDispatcher();
			}
		return dispatcher;
		}
	
	public void setEventDispatcher(EventDispatcher dispatcher)
		{
		this.dispatcher = dispatcher;
		// Binds the supplied dispatcher to the current root figure and canvas.
		dispatcher.setRoot(getRootFigure());
		dispatcher.setControl(innerCanvas);
		}

	protected void controlResized()
		{
		// The root figure takes the client area moved to 0,0, e.g. a 300x200 area becomes bounds
		// (0,0,300,200); revalidate then performUpdate lays out and repaints straight away.
		if (ignoreResize > 0) return;
		Rectangle r = new Rectangle(innerCanvas.getClientArea());
		r.setLocation(0, 0);
		getRootFigure().setBounds(r);
		getRootFigure().revalidate();
		getUpdateManager().performUpdate();
		}
	}
