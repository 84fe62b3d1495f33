package com.garvanix.common.ui.mc;

import com.garvanix.common.ejb.manage.EntityUIInfo;
import com.garvanix.common.ui.Event;
import com.garvanix.common.ui.EventHandler;
import com.garvanix.common.ui.IUIResourceManager;
import com.garvanix.common.ui.UISimpleModel;
import com.garvanix.common.ui.plugin.PluginModel;
import com.garvanix.common.ui.swing.SwingButtonView;
import com.garvanix.common.ui.swing.SwingControlView;
import com.garvanix.common.ui.swing.SwingUIManager;
import com.garvanix.common.ui.view.IButtonView;
import com.garvanix.common.ui.view.IControlView;

import java.awt.BorderLayout;
import java.awt.Dialog.ModalityType;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A modal dialog showing the properties of the context's root object (a bean or a map) read-only.
 */
public class BeanDialog {

	/**
	 * The dialog's button area.
	 */
	public class ValidateAreaDialog {
		protected SwingButtonView okButton = new SwingButtonView(null);

		public IButtonView getOkButton() {
			return okButton;
		}
	}

	protected Map<String, Object> context;
	protected String rootKey;
	protected ValidateAreaDialog validateAreaDialog = new ValidateAreaDialog();
	protected Object result;

	/**
	 * @param pluginModel not needed (the opening screen's plugin model)
	 * @param parent not needed: the dialog opens over the view given to {@link #open}
	 */
	public BeanDialog(Map<String, Object> context, PluginModel pluginModel, String rootKey, IControlView parent) {
		this.context = context;
		this.rootKey = rootKey;
		validateAreaDialog.okButton.setText(resources().menuI18n("ok"));
	}

	IUIResourceManager resources() {
		return SwingUIManager.getDefault().getResourceManager();
	}

	public ValidateAreaDialog getValidateAreaDialog() {
		return validateAreaDialog;
	}

	/**
	 * @return the i18n namespace of the root's labels: the entity UI info's name, else the root's class name
	 */
	public String getNamespace() {
		EntityUIInfo eui = (EntityUIInfo) context.get("entityUIInfo");
		return eui != null ? eui.getName() : context.get(rootKey).getClass().getName();
	}

	/**
	 * @return the root's properties and values: map entries, or bean properties by name
	 */
	public Map<String, Object> getValues() {
		Object root = context.get(rootKey);
		if (root instanceof Map) {
			return new LinkedHashMap<String, Object>((Map<String, Object>) root);
		}
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		try {
			for (PropertyDescriptor pd : Introspector.getBeanInfo(root.getClass(), Object.class).getPropertyDescriptors()) {
				if (pd.getReadMethod() != null) {
					values.put(pd.getName(), pd.getReadMethod().invoke(root));
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("can not read " + root, e);
		}
		return values;
	}

	/**
	 * Shows the dialog until it is closed.
	 * @return the root when OK was pressed, else null
	 */
	public Object open(IControlView owner) {
		Window w = SwingUtilities.getWindowAncestor(((SwingControlView) owner).getComponent());
		final JDialog dialog = new JDialog(w, resources().i18n(getNamespace(), ""), ModalityType.APPLICATION_MODAL);
		JPanel form = new JPanel(new GridBagLayout());
		form.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		int row = 0;
		for (Map.Entry<String, Object> en : getValues().entrySet()) {
			GridBagConstraints gc = new GridBagConstraints();
			gc.gridy = row++;
			gc.anchor = GridBagConstraints.LINE_START;
			gc.insets = new Insets(2, 2, 2, 6);
			form.add(new JLabel(resources().i18n(getNamespace(), en.getKey()) + ":"), gc);
			String s = UISimpleModel.toText(en.getValue());
			JTextField value = new JTextField(s == null ? "" : s, 30);
			value.setEditable(false);
			value.setCaretPosition(0);
			gc.gridx = 1;
			gc.fill = GridBagConstraints.HORIZONTAL;
			gc.weightx = 1;
			form.add(value, gc);
		}
		validateAreaDialog.okButton.getUICommand().setActionHandler(new EventHandler() {
			public void handleEvent(Event event) {
				result = context.get(rootKey);
				dialog.dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(validateAreaDialog.okButton.getComponent());
		dialog.getContentPane().add(form, BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.getRootPane().setDefaultButton((javax.swing.JButton) validateAreaDialog.okButton.getComponent());
		dialog.pack();
		dialog.setLocationRelativeTo(w);
		result = null;
		dialog.setVisible(true);
		return result;
	}
}
