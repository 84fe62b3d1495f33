/*
 * Shows a small download window with an icon, a status label and a progress bar, and serves as a
 * UISynListener. Each notifyMessage call logs the step, then moves the new text and progress onto
 * the Swing event thread. main only opens the window for viewing.
 */
package com.garvanix.easyservice.run.webstart;

import com.garvanix.common.log.MLog;
import com.garvanix.swtdesigner.SwingResourceManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class UIFrame extends JFrame implements UISynListener {
	protected JLabel msgLabel;
	protected JProgressBar progressBar;

	public static void main(String[] args) {
		try {
			UIFrame frame = new UIFrame();
			frame.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create the frame
	 */
	public UIFrame() {
		// With a null layout, every component relies on the fixed pixel bounds set below.
		getContentPane().setLayout(null);
		setBounds(100, 100, 549, 193);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		final JLabel label = new JLabel();
		label.setIcon(SwingResourceManager.getIcon(UIFrame.class,
				"Download.png"));
		label.setBounds(33, 21, 55, 91);
		getContentPane().add(label);

		msgLabel = new JLabel();
		msgLabel.setText("正在下载.....");
		msgLabel.setBounds(105, 21, 411, 45);
		getContentPane().add(msgLabel);

		progressBar = new JProgressBar();
		progressBar.setBounds(105, 80, 392, 14);
		// 1000 matches the thousandths that notifyMessage receives.
		progressBar.setMaximum(1000);
		getContentPane().add(progressBar);

		final JButton cancelBtn = new JButton();
		cancelBtn.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
			}
		});
		cancelBtn.setText("取消");
		cancelBtn.setBounds(383, 107, 106, 28);
		getContentPane().add(cancelBtn);
	}

	@Override
	public void notifyMessage(final int process, final String msg) {
		// Integer division turns thousandths into a percent: 735 logs 73%, and -1 logs 0%.
		MLog.getLog().info(
				process / 10 + "%" + " " + msg);

		if (msgLabel != null && msgLabel.isVisible()) {
			try {

				// invokeAndWait blocks the caller until the label and bar are updated on the event
				// thread; calling it from that thread itself throws an Error.
				SwingUtilities.invokeAndWait(new Runnable() {

					@Override
					public void run() {
						if (process > -1) {
							progressBar.setValue(process);
						}
						msgLabel.setText(msg);
						msgLabel.doLayout();
					}
				});
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}

}
