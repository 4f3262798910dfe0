/*
 * Stand-in for the greef calendar (not published): a small date picker whose selected date is the
 * day picked, at midnight.
 */
package com.greef.ui.calendar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

public class JCalendar extends JComponent {
	private static final long serialVersionUID = 1L;
	private final SpinnerDateModel model = new SpinnerDateModel(new Date(), null, null, Calendar.DAY_OF_MONTH);
	private int controlsPosition;

	public JCalendar() {
		setLayout(new BorderLayout());
		JSpinner spinner = new JSpinner(model);
		spinner.setEditor(new JSpinner.DateEditor(spinner, "yyyy-MM-dd"));
		add(spinner);
		setMaximumSize(new Dimension(Integer.MAX_VALUE, getPreferredSize().height));
	}

	public void setControlsPosition(int position) {
		controlsPosition = position;
	}

	public Date getSelectedDate() {
		Calendar day = Calendar.getInstance();
		day.setTime(model.getDate());
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day.getTime();
	}

	public void setSelectedDate(Date date) {
		model.setValue(date);
	}
}
