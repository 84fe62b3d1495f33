/*
 * Creates the toolkit's Swing views, layouts and grid data, attaching each new view to its
 * composite parent, and holds one lazily built default manager. The default reads its texts
 * through an i18n service; if loading that service fails, the error is shown and the manager still
 * starts with a resource manager that has no service. showError is also where commands report what
 * their handlers throw.
 */
package com.garvanix.common.ui.swing;

import com.garvanix.common.i18n.I18nService;
import com.garvanix.common.i18n.impl.I18nServiceImp;
import com.garvanix.common.ui.IUIGridData;
import com.garvanix.common.ui.IUILayout;
import com.garvanix.common.ui.IUIManager;
import com.garvanix.common.ui.IUIModel;
import com.garvanix.common.ui.IUIResourceManager;
import com.garvanix.common.ui.IUIRowLayout;
import com.garvanix.common.ui.view.IButtonView;
import com.garvanix.common.ui.view.ICompositeView;
import com.garvanix.common.ui.view.IGroupView;
import com.garvanix.common.ui.view.ILabelView;
import com.garvanix.common.ui.view.ISpinnerView;
import com.garvanix.common.ui.view.ITextView;
import com.garvanix.common.ui.view.IToolBar;
import com.garvanix.common.xml.impl.EasyObjectXMLTransformerImpl;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JOptionPane;

/**
 * The toolkit on Swing. Its texts come from the i18n files that the class path's jseI18nlist.txt name.
 */
public class SwingUIManager implements IUIManager {
	/**
	 * Built on the first getDefault call and kept; getDefault is synchronized so two threads
	 * cannot build two managers.
	 */
	static SwingUIManager defaultManager;

	protected IUIResourceManager resourceManager;

	public SwingUIManager(IUIResourceManager resourceManager) {
		this.resourceManager = resourceManager;
	}

	public static synchronized SwingUIManager getDefault() {
		if (defaultManager == null) {
			I18nService i18n = null;
			try {
				i18n = I18nServiceImp.getI18nServiceInJSE(new EasyObjectXMLTransformerImpl());
			} catch (Throwable e) {
				showError(e);
			}
			// With i18n still null, texts fall back to their keys.
			defaultManager = new SwingUIManager(new UIResourceManager(i18n));
		}
		return defaultManager;
	}

	/**
	 * Prints the error and, with a display, shows its messages (causes included) in a dialog.
	 */
	public static void showError(Throwable e) {
		e.printStackTrace();
		// Without a display no dialog can be shown, so only the stack trace is printed.
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}
		StringBuilder msg = new StringBuilder();
		// Walks the cause chain; a throwable that is its own cause ends the walk.
		for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
			// Reflection wrappers are skipped; their cause, the error actually thrown, is listed
			// next.
			if (t instanceof InvocationTargetException) {
				continue;
			}
			if (msg.length() > 0) {
				msg.append("\n");
			}
			// A throwable without a message is listed by class name, e.g.
			// java.lang.NullPointerException.
			msg.append(t.getMessage() != null ? t.getMessage() : t.getClass().getName());
		}
		JOptionPane.showMessageDialog(null, msg.toString(), "Error", JOptionPane.ERROR_MESSAGE);
	}

	public IUIResourceManager getResourceManager() {
		return resourceManager;
	}

	public IUIRowLayout createRowLayout() {
		return new RowLayoutSpec();
	}

	public IUILayout createGridLayout(int numColumns, boolean makeColumnsEqualWidth) {
		return new GridLayoutSpec(numColumns, makeColumnsEqualWidth);
	}

	public IUIGridData createGridData() {
		return new GridDataSpec(0);
	}

	public IUIGridData createGridData(int style) {
		return new GridDataSpec(style);
	}

	protected <V extends SwingControlView> V add(ICompositeView parent, V view) {
		((SwingCompositeView) parent).addChild(view);
		return view;
	}

	public ICompositeView createCompositeView(ICompositeView parent, IUIModel model) {
		return add(parent, new SwingCompositeView(model));
	}

	public IGroupView createGroupView(ICompositeView parent, IUIModel model) {
		// Groups are plain composite views here.
		return add(parent, new SwingCompositeView(model));
	}

	public ILabelView createLabelView(ICompositeView parent, IUIModel model) {
		return add(parent, new SwingLabelView(model));
	}

	public ITextView createTextView(ICompositeView parent, int style, IUIModel model) {
		return add(parent, new SwingTextView(style, model));
	}

	public IButtonView createButtonView(ICompositeView parent, IUIModel model) {
		return add(parent, new SwingButtonView(model));
	}

	public ISpinnerView createSpinnerView(ICompositeView parent, int style, IUIModel model) {
		// style is not used; every spinner gets the same bounds.
		return add(parent, new SwingSpinnerView(model));
	}

	public IToolBar createToolBar(ICompositeView parent, IUIModel model) {
		return add(parent, new SwingToolBar(model));
	}
}
