/*
 * Shows a task's state at the left and one piece of task information at the right of a horizontal
 * bar, both read from the task info map of the status given to setStatus. Clicking the information
 * label switches it between the launch time and the short task ID, and leaves the state label
 * alone. setStatus must be called before the label is clicked, because the click handler calls
 * updateInfo, which reads mStatus.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_IIF;
import com.ralletor.bg.core.server.ui.general.BG_TNavigationBar;
import com.ralletor.bg.core.server.ui.general.BG_TNavigationBarLabel;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;

/**
 * タスクのステータスバー.
 * 
 */
public class TGFS_TTaskStatusBar extends BG_TNavigationBar {

	/** 起動日時. */
	private static final int LAUNCHED_TIME = 0;

	/** タスク ID. */
	private static final int TASK_ID = 1;

	/** ステータスラベル. */
	private JLabel mState;

	/** 情報ラベル. */
	private JLabel mInfo;

	/** 情報属性. */
	private int mInfoAttribute = LAUNCHED_TIME;

	/**
	 * ステータス.
	 * @see TGFS_TTaskStatus
	 */
	private TGFS_TTaskStatus mStatus;

	/** 情報のクリックハンドラ. */
	private InfoClickedHandler mInfoClickedHandler = new InfoClickedHandler();

	/**
	 * コンストラクタ.
	 */
	public TGFS_TTaskStatusBar() {
		super();

		mState = new BG_TNavigationBarLabel();
		mInfo = new BG_TNavigationBarLabel();

		// With a horizontal BoxLayout, the glue added between the two labels takes up the spare
		// width, so the state label sits at the left edge and the info label at the right.
		setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));

		add(mState);
		add(Box.createHorizontalGlue());
		add(mInfo);

		mInfo.addMouseListener(mInfoClickedHandler);
	}

	/**
	 * ステータスを設定します.
	 * @param aStatus ステータス
	 */
	public void setStatus(TGFS_TTaskStatus aStatus) {
		mStatus = aStatus;
		// Both labels are refreshed from the new status, then validate re-lays out the bar because
		// the label widths may have changed.
		updateInfo();
		updateStatus();
		validate();
	}

	/**
	 * 情報を更新します.
	 * <p>
	 * タスク情報を取得し，タスクの起動日時またはタスク ID を表示します.
	 * </p>
	 */
	private void updateInfo() {
		// mInfoAttribute only ever holds 0 or 1, because the click handler toggles it modulo 2.
		switch (mInfoAttribute) {
		case LAUNCHED_TIME:
			// A missing "Created" entry clears the label instead of leaving the text of a previous
			// status.
			Date lLaunchedAt = (Date)mStatus.getTaskInfo().get("Created");
			if (lLaunchedAt != null) {
				mInfo.setText(Loc.translate("tgf.label.LAUNCHED_AT", DateFormat.getDateTimeInstance().format(lLaunchedAt)));
			} else {
				mInfo.setText("");
			}
			break;
		case TASK_ID:
			Integer lId = (Integer)mStatus.getTaskInfo().get("ShortID");
			if (lId != null) {
				mInfo.setText(Loc.translate("tgf.label.TASK_ID_IS", lId.toString()));
			} else {
				mInfo.setText("");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * ステータスを更新します.
	 * <p>
	 * タスクの状態を表示します.
	 * </p>
	 */
	private void updateStatus() {
		// The "State" entry is a numeric string from "0" to "6". For example, "3" and "4" both
		// show paused or running depending on isWFPaused. A code outside this range leaves the
		// previous text in place.
		String s = (String)mStatus.getTaskInfo().get("State");
		if (s.equals("0")) {
			mState.setText(Loc.translate("tgf.state.ON_HOLD"));
		} else if (s.equals("1")) {
			Date lHoldUntil = (Date)mStatus.getTaskInfo().get("HoldUntil");
			if (lHoldUntil != null) {
				mState.setText(Loc.translate("tgf.state.ON_HOLD_UNTIL", DateFormat.getDateTimeInstance().format(lHoldUntil)));
			} else {
				mState.setText(Loc.translate("tgf.state.ON_HOLD_UNTIL_UNKNOWN"));
			}
		} else if (s.equals("2")) {
			mState.setText(Loc.translate("tgf.state.WAITING"));
		} else if (s.equals("3") || s.equals("4")) {
			if (mStatus.isWFPaused()) {
				mState.setText(Loc.translate("tgf.state.PAUSED"));
			} else {
				mState.setText(Loc.translate("tgf.state.RUNNING"));
			}
		} else if (s.equals("5")) {
			mState.setText(Loc.translate("tgf.state.EXECUTED"));
		} else if (s.equals("6")) {

			// The finished state is refined by "ExecState". Chain failed, error and exception all
			// show the same failed text, and a value matching no constant leaves the label
			// unchanged.
			Short lExecState = (Short)mStatus.getTaskInfo().get("ExecState");

			if (lExecState.equals(TM_IIF.sTESOK)) {
				mState.setText(Loc.translate("tgf.state.FINISHED"));
			} else if (lExecState.equals(TM_IIF.sTESWarning)) {
				mState.setText(Loc.translate("tgf.state.FINISHED_WITH_WARNINGS"));
			} else if (lExecState.equals(TM_IIF.sTESChainFailed)) {
				mState.setText(Loc.translate("tgf.state.FAILED"));
			} else if (lExecState.equals(TM_IIF.sTESError)) {
				mState.setText(Loc.translate("tgf.state.FAILED"));
			} else if (lExecState.equals(TM_IIF.sTESException)) {
				mState.setText(Loc.translate("tgf.state.FAILED"));
			} else if (lExecState.equals(TM_IIF.sTESCanceled)) {
				mState.setText(Loc.translate("tgf.state.CANCELED"));
			} else if (lExecState.equals(TM_IIF.sTESASync)) {
				mState.setText(Loc.translate("tgf.state.FINISHED_ASYNC"));
			}
		}
	}

	/**
	 *
	 * 情報のマウスクリックを処理するクラス.
	 *
	 */
	private class InfoClickedHandler extends MouseAdapter {

		/**
		 * マウスが放されたときに呼び出されます.
		 * @param e マウスイベント
		 */
		public void mouseReleased(MouseEvent e) {
			// The bounds start at the origin because e.getPoint() is in the label's own
			// coordinates. A press that is dragged off the label and released elsewhere does not
			// toggle.
			Rectangle lClickable = new Rectangle(new Point(), e.getComponent().getSize());
			if (lClickable.contains(e.getPoint())) {
				// For example, 0 becomes 1 (task ID), and 1 becomes 0 (launch time).
				mInfoAttribute = (mInfoAttribute + 1) % 2;
				updateInfo();
				validate();
			}
			super.mouseReleased(e);
		}
	}
}
