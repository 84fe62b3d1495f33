package com.garvanix.common.ui;

import com.garvanix.common.reflect.ClassInfoPool;
import com.garvanix.common.reflect.EasyConverter;
import com.garvanix.common.reflect.ObjectRef;
import com.garvanix.common.ui.event.UIViewKeyEvent;
import com.garvanix.common.ui.swing.SwingControlView;
import com.garvanix.common.ui.swing.SwingTextView;
import com.garvanix.common.ui.swing.SwingUIManager;
import com.garvanix.common.ui.view.IControlView;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A model over one data object: bound views show the values at their dotted paths (bean properties, map entries);
 * editable text views write what is typed back.
 */
public class UISimpleModel implements IUIModel {
	protected Object data;
	protected List<SwingControlView> views = new ArrayList<SwingControlView>();
	protected List<String> paths = new ArrayList<String>();
	boolean updating;

	public UISimpleModel(Object data) {
		this.data = data;
	}

	public void addController(IControlView view, String viewProperty, final String dataPath) {
		if (!"text".equals(viewProperty)) {
			throw new IllegalArgumentException("only the text of a view can be bound, not " + viewProperty);
		}
		SwingControlView sv = (SwingControlView) view;
		views.add(sv);
		paths.add(dataPath);
		show(sv, dataPath);
		if (sv instanceof SwingTextView) {
			final SwingTextView tv = (SwingTextView) sv;
			tv.getTextComponent().getDocument().addDocumentListener(new DocumentListener() {
				public void insertUpdate(DocumentEvent e) {
					write(tv, dataPath);
				}

				public void removeUpdate(DocumentEvent e) {
					write(tv, dataPath);
				}

				public void changedUpdate(DocumentEvent e) {
				}
			});
		}
	}

	public void addEventHandler(int eventType, final IControlView view, final UIEventHandler handler) {
		if (eventType != UIConsts.KEY_EVENT) {
			throw new IllegalArgumentException("unknown event type " + eventType);
		}
		((SwingControlView) view).getEventComponent().addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// the toolkit's key codes are SWT's: Enter is CR (13)
				int code = e.getKeyCode() == KeyEvent.VK_ENTER ? 13 : e.getKeyCode();
				try {
					handler.handleEvent(new UIViewKeyEvent(view, code));
				} catch (Throwable t) {
					SwingUIManager.showError(t);
				}
			}
		});
	}

	/**
	 * Shows the data's current values in every bound view.
	 */
	public void refresh() {
		for (int i = 0; i < views.size(); i++) {
			show(views.get(i), paths.get(i));
		}
	}

	/**
	 * @return an ObjectRef over this model's ObjectRef whose setValue refreshes the bound views
	 */
	public Object createDataObjectWrapper(Class type) {
		if (type != ObjectRef.class || !(data instanceof ObjectRef)) {
			throw new IllegalArgumentException("a wrapper of type " + type + " can not be made for " + data);
		}
		final ObjectRef ref = (ObjectRef) data;
		return new ObjectRef() {
			public Object getValue() {
				return ref.getValue();
			}

			public void setValue(Object v) {
				ref.setValue(v);
				refresh();
			}
		};
	}

	/**
	 * @return the value as text: EasyConverter's form (null for null), else its toString
	 */
	public static String toText(Object value) {
		try {
			return EasyConverter.getDefaultInstance().restoreString(value);
		} catch (Exception e) {
			return String.valueOf(value);
		}
	}

	protected void show(SwingControlView view, String path) {
		String s = toText(ClassInfoPool.getDafault().resolvePropertityValue(data, path));
		updating = true;
		try {
			view.setText(s == null ? "" : s);
		} finally {
			updating = false;
		}
	}

	protected void write(SwingTextView view, String path) {
		if (updating || !view.isEditable()) {
			return;
		}
		ClassInfoPool pool = ClassInfoPool.getDafault();
		Class type = pool.resolvePropertityOrMapValueType(data, path);
		String s = view.getText();
		// an emptied text is no value (as before anything was typed)
		Object v = s.length() == 0 ? null : s;
		if (type != null && type != String.class && type != Object.class) {
			try {
				v = EasyConverter.getDefaultInstance().convertString(type, s);
			} catch (Exception e) {
				// not (yet) a value of the property's type: the property keeps its value
				return;
			}
		}
		pool.setPropertityOrMapValue(data, path, v);
	}
}
