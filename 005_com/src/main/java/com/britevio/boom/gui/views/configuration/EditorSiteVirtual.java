/*
 * Lets editors live inside a view by presenting the view's site as an editor site. Almost every
 * call is forwarded to the view's site, which is looked up again on each call, so these methods
 * need the view to have its site when called. The site reports the host view as its part. The
 * selection provider is kept locally and stays null until setSelectionProvider is called.
 */
package com.britevio.boom.gui.views.configuration;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorActionBarContributor;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IKeyBindingService;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.part.ViewPart;

/**
 * Editor site for editors embedded in the tabs of a view: everything comes from the site of the
 * view, except the selection provider, which belongs to the embedded editors, and the context
 * menus, which are not contributed to.
 */
public class EditorSiteVirtual implements IEditorSite {

	private ViewPart m_view;
	/**
	 * Only setSelectionProvider writes this field, and it is never passed to the view's site, so
	 * the view's own selection provider is left unchanged.
	 */
	private ISelectionProvider m_selectionProvider = null;

	public EditorSiteVirtual(ViewPart view) {
		m_view = view;
	}

	/**
	 * Not cached: each forwarding method reads the view's current site, so every one of them
	 * depends on the view having been given a site first.
	 */
	private IViewSite getViewSite() {
		return m_view.getViewSite();
	}

	/**
	 * Always null, so callers must cope with having no action bar contributor; the action bars
	 * come from the view's site instead.
	 */
	public IEditorActionBarContributor getActionBarContributor() {
		return null;
	}

	public IActionBars getActionBars() {
		return getViewSite().getActionBars();
	}

	/**
	 * This overload and the three below accept the registration and do nothing, so menus of
	 * embedded editors get no outside contributions.
	 */
	public void registerContextMenu(MenuManager menuManager, ISelectionProvider selectionProvider, boolean includeEditorInput) {
	}

	public void registerContextMenu(String menuId, MenuManager menuManager, ISelectionProvider selectionProvider, boolean includeEditorInput) {
	}

	public void registerContextMenu(String menuId, MenuManager menuManager, ISelectionProvider selectionProvider) {
	}

	public void registerContextMenu(MenuManager menuManager, ISelectionProvider selectionProvider) {
	}

	public String getId() {
		return getViewSite().getId();
	}

	public String getPluginId() {
		return getViewSite().getPluginId();
	}

	public String getRegisteredName() {
		return getViewSite().getRegisteredName();
	}

	@SuppressWarnings("deprecation")
	public IKeyBindingService getKeyBindingService() {
		return getViewSite().getKeyBindingService();
	}

	/**
	 * The host view is the part, not the embedded editor, so anything asking this site for its
	 * part is given the view.
	 */
	public IWorkbenchPart getPart() {
		return m_view;
	}

	public IWorkbenchPage getPage() {
		return getViewSite().getPage();
	}

	public ISelectionProvider getSelectionProvider() {
		return m_selectionProvider;
	}

	public void setSelectionProvider(ISelectionProvider provider) {
		m_selectionProvider = provider;
	}

	public Shell getShell() {
		return getViewSite().getShell();
	}

	public IWorkbenchWindow getWorkbenchWindow() {
		return getViewSite().getWorkbenchWindow();
	}

	/**
	 * Adapters and services are resolved by the view's site as well, so embedded editors see the
	 * same services as the view.
	 */
	public <T> T getAdapter(Class<T> adapter) {
		return getViewSite().getAdapter(adapter);
	}

	public <T> T getService(Class<T> api) {
		return getViewSite().getService(api);
	}

	public boolean hasService(Class<?> api) {
		return getViewSite().hasService(api);
	}
}
