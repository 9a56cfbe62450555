/*
 * Drives the status-bar progress notification for one issue download, run as a parcelable command
 * inside IssueManagerService. The factories showProgress and cancelProgress set innerCommand to
 * UPDATE or CANCEL, and run() dispatches on it; a command built any other way keeps innerCommand 0
 * and does nothing. Both paths share the service's state map keyed by IssueKey. The first update
 * for an issue creates a TaskState and moves the service to the foreground, and later updates
 * redraw the same notification. Cancel removes the entry and leaves the foreground once the map is
 * empty, and an auto-cancelling update can queue its own cancel.
 */
package net.elnolor.replica.services.commands;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.pm.ApplicationInfo;
import android.os.Parcel;
import android.widget.RemoteViews;

import java.util.Map;

import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.services.IssueManagerService;
import net.elnolor.replica.services.IssueManagerService.StatisticReport;
import net.elnolor.replica.services.IssueManagerService.TaskState;
import net.elnolor.replica.services.StatisticsService;
import net.elnolor.ui.R;

public class UpdateNotification extends AbstractCommand {
	public static final Creator<UpdateNotification> CREATOR = new Creator<UpdateNotification>() {
		@Override
		public UpdateNotification createFromParcel(Parcel in) {
			return new UpdateNotification(in);
		}

		@Override
		public UpdateNotification[] newArray(int size) {
			return new UpdateNotification[size];
		}
	};
	public static final int UPDATE = 1;
	public static final int CANCEL = 2;

	/**
	 * UPDATE or CANCEL; any other value makes run() a no-op.
	 */
	int innerCommand;
	/**
	 * Extra notification to cancel besides the one tied to the issue's TaskState; -1 means none.
	 */
	int notificationId;
	boolean autoCancel;
	boolean disableStatistics;

	/**
	 * Fields are read after the AbstractCommand part, in the exact order writeToParcel writes
	 * them; booleans travel as a byte where 1 means true.
	 */
	public UpdateNotification(Parcel in) {
		super(in);
		innerCommand = in.readInt();
		notificationId = in.readInt();
		autoCancel = in.readByte() == 1;
		disableStatistics = in.readByte() == 1;
	}

	public UpdateNotification(IssueKey issueKey, String traceToken) {
		super(issueKey);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(innerCommand);
		dest.writeInt(notificationId);
		dest.writeByte((byte) (autoCancel ? 1 : 0));
		dest.writeByte((byte) (disableStatistics ? 1 : 0));
	}

	@Override
	public void onTerminate() {
	}

	@Override
	public int getCommand() {
		return IssueManagerService.Command.MSG_LOG_PROGRESS;
	}

	@Override
	public void run() {
		switch (innerCommand) {
			case UPDATE:
				update();
				break;
			case CANCEL:
				cancel();
				break;
		}
	}

	private void cancel() {
		Map<IssueKey, TaskState> stateMap = service.getStateMap();
		// Removing the entry first means a repeated cancel for the same issue finds null and only
		// touches notificationId.
		TaskState state = stateMap.remove(issueKey);
		if (state == null) {
			if (notificationId != -1) {
				service.getNotificationMng().cancel(notificationId);
			}
		} else {
			service.getNotificationMng().cancel(state.id);
			if (notificationId != -1) {
				service.getNotificationMng().cancel(notificationId);
			}
		}
		// A report is written only when it is valid; a successful one logs a short line, a failed
		// one also logs the success flag and code.
		if (!disableStatistics) {
			StatisticReport report = IssueManagerService.prepareStatistic(service, issueKey);
			if (report.isValidReport()) {
				service.startService(StatisticsService.writeIssueDownload(service, issueKey, report.getDuration()));
				if (report.success) {
					logger.info(String.format("Download - finish %s", issueKey));
				} else {
					logger.info(String.format("Download - finish %s success=%s, code=%s", issueKey, report.success, report.code));
				}
			}
		}
		// The issue's progress log is cleared whether or not statistics were written.
		IssueManagerService.clearLogIssueProgress(service, issueKey);
		// stopForeground(true) also removes the foreground notification, so it waits until no
		// other issue is still tracked in the shared map.
		if (stateMap.isEmpty()) {
			service.stopForeground(true);
		}
	}

	/**
	 * Reads the issue's overall percent, then either builds the notification on the first call for
	 * this issue or refreshes its progress bar.
	 */
	private void update() {
		Map<IssueKey, TaskState> stateMap = service.getStateMap();
		int totalPercent = IssueManagerService.getIssuePercent(service, issueKey);
		if (!stateMap.containsKey(issueKey)) {
			// The TaskState supplies the notification id and builder that every later update and
			// the cancel path reuse.
			TaskState state = new TaskState(service);
			stateMap.put(issueKey, state);
			String text = service.getString(R.string.download_issue_started, issueKey.getPubName(), issueKey.getIssDateString());
			ApplicationInfo info = service.getApplicationInfo();
			state.views = new RemoteViews(service.getPackageName(), R.layout.status_bar_download_issue);
			state.views.setCharSequence(R.id.title, "setText", "Download");
			state.views.setCharSequence(R.id.text2, "setText", text);
			state.views.setImageViewResource(R.id.icon, info.icon);
			state.views.setImageViewResource(R.id.close, R.drawable.ic_menu_stop);
			// The bar's max is 100, so totalPercent is shown directly; for example, 42 fills 42 of
			// 100 and is not indeterminate.
			state.views.setProgressBar(R.id.progress, 100, totalPercent, false);
			// The TaskState id is the request code, so each issue gets its own PendingIntent, and
			// FLAG_UPDATE_CURRENT refreshes the extras of one that already exists. Tapping close
			// sends a TerminateDownload for this issue and id to the service.
			PendingIntent pendingIntent = PendingIntent.getService(
					service,
					state.id,
					IssueManagerService.getIntentIssueCreatorService(service, TerminateDownload.create(issueKey, state.id)),
					PendingIntent.FLAG_UPDATE_CURRENT
			);
			state.views.setOnClickPendingIntent(R.id.close, pendingIntent);
			state.builder.setContent(state.views);
			final Notification notification = state.builder.setTicker("Start downloading " + text).build();
			// Setting the flag after build() marks the notification as ongoing, so clearing
			// notifications does not dismiss it.
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			// startForeground posts the notification under state.id, the same id that later notify
			// and cancel calls use.
			service.startForeground(state.id, notification);
		} else {
			// Later updates reuse the stored RemoteViews and builder and change only the progress
			// value.
			final TaskState state = stateMap.get(issueKey);
			state.views.setProgressBar(R.id.progress, 100, totalPercent, false);
			state.builder.setContent(state.views);
			final Notification notification = state.builder.build();
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			service.getNotificationMng().notify(state.id, notification);
		}

		// Auto-cancel is queued only when the stack holds neither a MSG_CREATE_ISSUE nor a
		// MSG_DOWNLOAD_CHUNK command for this issue, and it passes -1 and keeps statistics on.
		if (autoCancel && !IssueManagerService.inStack(service, issueKey, IssueManagerService.Command.MSG_CREATE_ISSUE)
				&& !IssueManagerService.inStack(service, issueKey, IssueManagerService.Command.MSG_DOWNLOAD_CHUNK)) {
			service.addToQueue(cancelProgress(issueKey, -1, false));
		}

		logger.debug(String.format("Download %s Progress: %s%%", issueKey, totalPercent));
	}

	/**
	 * Factory for an UPDATE; notificationId stays 0 and disableStatistics stays false, and update
	 * reads neither.
	 */
	public static UpdateNotification showProgress(IssueKey issueKey, boolean autoCancel) {
		UpdateNotification command = new UpdateNotification(issueKey, null);
		command.innerCommand = UPDATE;
		command.autoCancel = autoCancel;
		return command;
	}

	/**
	 * Factory for a CANCEL; pass -1 as notificationId when only the issue's own notification
	 * should go, and true for disableStatistics to skip the download report.
	 */
	public static UpdateNotification cancelProgress(IssueKey issueKey, int notificationId, boolean disableStatistics) {
		UpdateNotification command = new UpdateNotification(issueKey, null);
		command.innerCommand = CANCEL;
		command.notificationId = notificationId;
		command.disableStatistics = disableStatistics;
		return command;
	}
}
