/*
 * A non-floating tool bar whose items are buttons, one per command, each group closed by a
 * separator, plus composite views added as tool items.
 */
package com.garvanix.common.ui.swing;

import com.garvanix.common.ui.IUIModel;
import com.garvanix.common.ui.UIConsts;
import com.garvanix.common.ui.view.IControlView;
import com.garvanix.common.ui.view.IToolBar;
import com.garvanix.common.ui.view.IUICommand;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JToolBar;

public class SwingToolBar extends SwingControlView implements IToolBar {

	public SwingToolBar(IUIModel model) {
		super(new JToolBar(), model);
		((JToolBar) component).setFloatable(false);
	}

	public void addGroup(List<IUICommand> commands, int style) {
		JToolBar bar = (JToolBar) component;
		for (IUICommand c : commands) {
			if (c == null) {
				continue;
			}
			// The cast needs a UICommand of this toolkit; any other IUICommand fails with
			// ClassCastException.
			final UICommand cmd = (UICommand) c;
			final JButton b = new JButton();
			// Text shows beside the image only for TOOL_ITEM_TEXT; any other style shows the image
			// alone, or the text when there is no image.
			cmd.show(b, style == UIConsts.TOOL_ITEM_TEXT);
			b.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The command gets the JButton itself as the event source, not this tool bar.
					cmd.execute(b);
				}
			});
			bar.add(b);
		}
		bar.addSeparator();
	}

	public IControlView addToolItem(int type, int style, IUIModel model) {
		if (type != UIConsts.COMPOSITE_VIEW) {
			throw new IllegalArgumentException("unknown tool item type " + type);
		}
		SwingCompositeView v = new SwingCompositeView(model);
		component.add(v.getComponent());
		return v;
	}

	public void layout() {
		component.revalidate();
		component.repaint();
	}
}
