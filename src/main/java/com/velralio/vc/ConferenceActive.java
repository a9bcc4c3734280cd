/*
 * Implements the in-call state of a conference state machine as one shared instance. Entering it
 * starts timers, resets per-call bookkeeping on the ConferenceContext and queues a task that
 * publishes presence and applies camera settings. Timer callbacks in onTimeout post bandwidth and
 * device-setting reports, log video stats and poll the attendee list to end a call that has one or
 * fewer attendees. Most user operations forward to context.conference.mibevoClient; those keyed by
 * cid first map the cid to a participant id through context.attendeesCache, which
 * onGetAttendeeListSuccess refreshes after announcing joins and leaves. Leave, end, logout and
 * error events move the context to ConferenceLeaving or ConferenceIdle.
 */
package com.velralio.vc;

import com.velralio.auth.AuthClientException;
import com.velralio.auth.DiscoveryClientException;
import com.velralio.logupload.AnalysisLogUploadClient;
import com.velralio.logupload.AnalysisLogUploadClientException;
import com.velralio.logupload.DeviceSettingInformation;
import com.velralio.signaling.AttendeeInfo;
import com.velralio.signaling.ConferenceStateWebClient;
import com.velralio.signaling.ConferenceStateWebClientException;
import com.velralio.signaling.ConferenceXmppError;
import com.velralio.signaling.MibevoInformation;
import com.velralio.util.CollectionsUtils;
import com.velralio.util.NetworkConfig;
import com.velralio.mibevo.VideoRecvStatsLogger;
import com.velralio.mibevo.VideoSendStatsLogger;
import com.velralio.mibevo.VideoStats;
import com.mibevo.LmiDeviceManager.LmiAudioSettingInfo;
import com.mibevo.LmiDeviceManager.LmiVideoCapturer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-call data of its own: everything that changes during a call lives in the
 * ConferenceContext passed to each method, so the one shared instance can serve any context.
 */
public class ConferenceActive extends ConferenceState {
	private static final Logger logger = LoggerFactory
			.getLogger(ConferenceActive.class);

	/**
	 * The single instance, kept unique by the private constructor; queued tasks also pass it to
	 * onConferenceError as the state that reported the error.
	 */
	private static ConferenceState instance = new ConferenceActive();

	/**
	 * Guards context.syncRequestCid, which is written on caller threads by entry,
	 * requestSync360View and clearSync360ViewRequest and read inside attendee-list tasks. Because
	 * the lock is static, these accesses are serialized across all contexts, not just one.
	 */
	private static final Object syncRequestCidLock = new Object();

	@Override
	protected Logger getLogger() {
		return logger;
	}

	private ConferenceActive() {
	}

	public static ConferenceState getInstance() {
		return instance;
	}

	/**
	 * Reports IN_CONFERENCE as the phase for errors the log uploader records while this state is
	 * current.
	 */
	@Override
	public AnalysisLogUploadClient.ConferenceErrorState getConferenceErrorState() {
		return AnalysisLogUploadClient.ConferenceErrorState.IN_CONFERENCE;
	}

	@Override
	public void entry(final ConferenceContext context) {
		// Arms the first of up to three alone-conference checks; a failed check chains to the
		// DETECT_ALONE_CONFERENCE_2 and DETECT_ALONE_CONFERENCE_3 timer types.
		context.startTimeoutTimer(ConferenceTimerType.DETECT_ALONE_CONFERENCE);
		context.startTimeoutTimer(ConferenceTimerType.GET_BANDWIDTH);
		// OUTPUT_START_CONFERENCE_INFO fires once per entry, because its handler in onTimeout does
		// not restart its timer, unlike the bandwidth, frame-rate and video-stats handlers.
		context.startTimeoutTimer(ConferenceTimerType.OUTPUT_START_CONFERENCE_INFO);
		context.startTimeoutTimer(ConferenceTimerType.OUTPUT_VIDEO_FRAME_RATES);

		// Per-stream video stats are collected only when the client reports a custom layout; once
		// started, the OUTPUT_VIDEO_STATS handler re-arms itself.
		if (context.conference.mibevoClient.isCustomLayout()) {
			context.startTimeoutTimer(ConferenceTimerType.OUTPUT_VIDEO_STATS);
		}

		// These resets give each call fresh bookkeeping: the two flags record whether
		// onLeaveResponse and onConferenceEnded have fired, and the pending-name set, retry
		// counter and attendee cache lose any entries left in them.
		context.onLeaveResponseIsAlreadyCalled.set(false);
		context.onConferenceEndedIsAlreadyCalled.set(false);
		context.requestParticipantNameSet.clear();
		context.getParticipantNameRetryCount.set(0);
		context.attendeesCache.clear();
		// Defaults the end reason to a server-side exit; leave, onLeaveResponse and the
		// alone-conference check overwrite it when they run.
		context.conferenceEndReason = AnalysisLogUploadClient.ConferenceEndReason.EXITED_BY_SERVER;
		// Cleared under the lock so a cid stored by an earlier request cannot trigger
		// requestSync360View during this call's attendee refreshes.
		synchronized (syncRequestCidLock) {
			context.syncRequestCid = "";
		}

		// Mute and priority-mode values saved in the context are pushed to the client on every
		// entry.
		context.conference.mibevoClient.setMicrophoneMute(context.
				isMicrophoneMute.get());
		// When the speaker should be on, the client receives a mute followed by an unmute, so it
		// ends unmuted after passing through both states; a muted speaker needs only one call.
		if (!context.isSpeakerMute.get()) {
			context.conference.mibevoClient.setSpeakerMute(true);
			context.conference.mibevoClient.setSpeakerMute(false);
		} else {
			context.conference.mibevoClient.setSpeakerMute(context.isSpeakerMute.get());
		}
		// The value comes from the context field that setLoudestPriorityModeEnable updates before
		// calling the client.
		context.conference.mibevoClient.setLoudestPriorityModeEnable(context.isLoudestPriorityModeEnabled);

		// 通話開始時の処理
		context.startTask(new Runnable() {
			@Override
			public void run() {
				// プレゼンス更新
				Map<String, String> extinfo = CollectionsUtils.$m(
						CollectionsUtils.$e("conf_id", context.confId));
				// Presence goes to CHAT with a conf_id extra before onConferenceActive is raised.
				// If this fails, the error is reported and the task returns, so the call is never
				// announced as active and camera settings are not applied.
				try {
					context.conference.session.changePresence(
							Session.PresenceStateType.CHAT, extinfo);
				} catch (IOException e) {
					String errorMessage = String.format("%s was occurred", e);
					logger.error(errorMessage, e);
					context.conference.onConferenceError(
							new ConferenceException(ConferenceError.INTERNAL_ERROR, null,
									errorMessage, e),
							instance);
					return;
				}

				// 通話開始イベント
				context.conference.onConferenceActive(context.isPrivate, context.confId);

				// カメラのミュート状態を設定し、設定されたカメラデバイスに切り替える
				boolean isCameraMute = context.isCameraMute.get();
				// LmiVideoCapturer's mute flag is only ever cleared here. Muting goes through
				// mibevoClient alone.
				if (!isCameraMute && LmiVideoCapturer.isCameraMute()) {
					LmiVideoCapturer.setCameraMute(isCameraMute);
				}
				context.conference.mibevoClient.setCameraMute(isCameraMute);

				// A cameraId of -1 means automatic selection (see getCurrentCameraDeviceId), so
				// only an explicit choice switches the device here.
				if (context.cameraId != -1) {
					setCameraDevice(context, context.cameraId);
				}
			}
		});
	}

	/**
	 * Dispatches expired timers. Periodic types queue their work and re-arm their timer right
	 * away, so the next interval starts counting before the queued task finishes and the cycle
	 * keeps running whether or not the task succeeds.
	 */
	@Override
	public void onTimeout(final ConferenceContext context, final ConferenceTimerType timerType,
				   int generation) {
		switch (timerType) {
			case DETECT_ALONE_CONFERENCE:
			case DETECT_ALONE_CONFERENCE_2:
			case DETECT_ALONE_CONFERENCE_3:
				detectAloneConference(context, timerType);
				break;
			case GET_BANDWIDTH:
				context.startTask(new Runnable() {
					@Override
					public void run() {
						try {
							// Sends the current bandwidth with mobile and Wi‑Fi signal strengths.
							// Any failure is only logged; the timer is restarted below regardless,
							// so the next report is still attempted.
							context.conference.session.getAnalysisLogUploadClient().postBandwidth(
									context.conference.session.getClientId(),
									context.conference.session.getCid(),
									context.confId,
									context.getBandwidth(),
									NetworkConfig.getMobileStrength(
											context.conference.session.getAndroidContext()),
									NetworkConfig.getWifiStrength(
											context.conference.session.getAndroidContext()));
						} catch (AnalysisLogUploadClientException |
								AuthClientException |
								IOException |
								DiscoveryClientException e) {
							logger.warn("Failed to postBandwidth()", e);
						}
					}
				});
				context.startTimeoutTimer(ConferenceTimerType.GET_BANDWIDTH);
				break;
			case OUTPUT_VIDEO_FRAME_RATES:
				// Runs directly in onTimeout instead of through startTask.
				context.conference.mibevoClient.outputVideoFrameRates();
				context.startTimeoutTimer(ConferenceTimerType.OUTPUT_VIDEO_FRAME_RATES);
				break;
			// アップロードする通信開始時のデバイス設定情報を生成
			case OUTPUT_START_CONFERENCE_INFO:
				context.startTask(new Runnable() {
					@Override
					public void run() {
						// Volumes are logged before the report is built so they appear even when
						// the upload fails.
						int maxSpeakerVolume = context.conference.getAudioHelper().getSpeakerVolumeMax();
						int speakerVolume = context.conference.getAudioHelper().getSpeakerVolume();
						logger.info(String.format("SpeakerVolumeMax=%d SpeakerVolume=%d",
								maxSpeakerVolume, speakerVolume)
						);
						// Speaker volume is sent as a percentage of the maximum with integer
						// division: volume 7 of max 15 gives 7*100/15 = 46. A maximum of 0 would
						// divide by zero, so the raw volume is sent instead.
						DeviceSettingInformation deviceSettingInformation = new DeviceSettingInformation(
								context.conference.mibevoClient.isSpeakerMute(),
								context.conference.mibevoClient.isMicrophoneMute(),
								context.conference.mibevoClient.isCameraMute(),
								context.conference.mibevoClient.isEchoCancellationEnabled(),
								context.conference.mibevoClient.isAutomaticGainControlEnabled(),
								context.conference.mibevoClient.getCurrentCameraDeviceId(),
								LmiAudioSettingInfo.getSpeakerLevel(),
								(maxSpeakerVolume != 0) ? (speakerVolume * 100) / maxSpeakerVolume : speakerVolume,
								LmiAudioSettingInfo.getMicrophoneLevel(),
								context.conference.getAudioHelper().getSpeakerType(),
								context.conference.getAudioHelper().getMicType());
						// デバイス設定情報をアップロード
						try {
							context.conference.session.getAnalysisLogUploadClient()
									  .postDeviceSettingEvent(
											  context.conference.session.getClientId(),
											  context.conference.session.getCid(),
											  context.confId,
											  deviceSettingInformation);
						} catch (AnalysisLogUploadClientException |
								AuthClientException |
								IOException |
								DiscoveryClientException e) {
							logger.warn("Failed to postDeviceSettingEvent()", e);
						}
					}
				});
				break;
			case OUTPUT_VIDEO_STATS:
				context.startTask(new Runnable() {
					@Override
					public void run() {
						// A null stats array skips this round; the timer is still re-armed after
						// the task is queued.
						VideoStats[] videoStats = context.conference.mibevoClient.getVideoStats();
						if (videoStats == null) {
							return;
						}

						// Received streams are matched to a cid by comparing each cached
						// attendee's participant id with the stream name; when nothing matches,
						// the cid stays empty. Self video is logged with the session's own cid.
						for (VideoStats videoStatsInfo : videoStats) {
							if (videoStatsInfo.getType() != VideoStats.Type.SELF_VIDEO) {
								String cid = "";
								for (AttendeeInfo attendeeInfo : context.attendeesCache.getList()) {
									String participantId = attendeeInfo.getParticipantId();
									if (participantId != null && participantId.equals(videoStatsInfo.getName())) {
										cid = attendeeInfo.getCid();
										break;
									}
								}
								outputVideoRecvStats(
										videoStatsInfo.getName(),
										cid,
										videoStatsInfo.getType(),
										videoStatsInfo.getWidth(),
										videoStatsInfo.getHeight(),
										videoStatsInfo.getFrameRate());
							} else {
								outputVideoSendStats(
										videoStatsInfo.getName(),
										context.conference.session.getCid(),
										videoStatsInfo.getWidth(),
										videoStatsInfo.getHeight(),
										videoStatsInfo.getFrameRate());
							}
						}
					}
				});
				context.startTimeoutTimer(ConferenceTimerType.OUTPUT_VIDEO_STATS);
				break;
			default:
				logger.warn("Unexpected Timer Type: " + timerType.name());
				break;
		}
	}

	/**
	 * Thin hook over VideoSendStatsLogger, called for SELF_VIDEO entries from the
	 * OUTPUT_VIDEO_STATS task.
	 */
	void outputVideoSendStats(String participantId, String cid, int width, int height, float recFrameRate) {
		VideoSendStatsLogger.output(participantId, cid, width, height, recFrameRate);
	}

	/**
	 * Thin hook over VideoRecvStatsLogger, called for every non-self stream from the
	 * OUTPUT_VIDEO_STATS task.
	 */
	void outputVideoRecvStats(
			String participantId,
			String cid,
			VideoStats.Type type,
			int width,
			int height,
			float recFrameRate) {

		VideoRecvStatsLogger.output(participantId, cid, type, width, height, recFrameRate);
	}

	/**
	 * Requests a fresh attendee list on a queued task and leaves the call with reason
	 * DETECT_ALONE_CONFERENCE when one or fewer attendees remain. A failed fetch arms the next
	 * check in the chain, and a failure on the third gives up silently. A successful fetch with
	 * two or more attendees schedules nothing, so the check then runs no more for this entry.
	 */
	private void detectAloneConference(final ConferenceContext context, final ConferenceTimerType timerType) {
		context.startTask(new Runnable() {
			@Override
			public void run() {
				try {
					internalGetAttendeeList(context, new Conference.GetAttendeeListCallback() {
						@Override
						public void onGetAttendeeListSuccess(List<Contact> attendees) {
							// 参加者が一人の場合は一人会議なので、通話を終了する
							if (attendees.size() <= 1) {
								logger.error("Alone conference is detected.");
								// 一人会議の場合は通話終了
								try {
									// The reason must be set before leave(), since leave in this
									// class keeps DETECT_ALONE_CONFERENCE rather than replacing it
									// with USER_OPERATION.
									context.conferenceEndReason =
											AnalysisLogUploadClient.ConferenceEndReason.DETECT_ALONE_CONFERENCE;
									context.leave();
								} catch (IOException e) {
									String errorMessage = String.format("%s was occurred", e);
									logger.error(errorMessage, e);
									context.conference.onConferenceError(
											new ConferenceException(ConferenceError.INTERNAL_ERROR, null,
													errorMessage, e),
											instance);
									return;
								}
							}
						}

						@Override
						public void onGetAttendeeListFail(VCException e) {
							// リトライタイマーをセットする
							switch (timerType) {
								case DETECT_ALONE_CONFERENCE:
									logger.warn("Failed to detect alone conference. (at the 1st time)", e);
									context.startTimeoutTimer(ConferenceTimerType.DETECT_ALONE_CONFERENCE_2);
									break;
								case DETECT_ALONE_CONFERENCE_2:
									logger.warn("Failed to detect alone conference. (at the 2nd time)", e);
									context.startTimeoutTimer(ConferenceTimerType.DETECT_ALONE_CONFERENCE_3);
									break;
								default:
									logger.error("Failed to detect alone conference. (at the 3rd time)", e);
									// リトライ失敗でアラートは出さない
									break;
							}
						}
					});
				} catch (IOException e) {
					// Thrown when the attendee-list request itself cannot be issued; this is
					// reported as an internal error, unlike a failed fetch, which goes to the
					// retry chain.
					String errorMessage = String.format("%s was occurred", e);
					logger.error(errorMessage, e);
					context.conference.onConferenceError(
							new ConferenceException(ConferenceError.INTERNAL_ERROR, null,
									errorMessage, e),
							instance);
					return;
				}
			}
		});
	}

	/**
	 * Records a user-initiated end unless the alone-conference check already set
	 * DETECT_ALONE_CONFERENCE, then hands off to ConferenceLeaving.
	 */
	@Override
	public void leave(final ConferenceContext context) {
		// 一人会議の切断でない場合のみ、終了理由をユーザ操作に変更する
		if (context.conferenceEndReason !=
				AnalysisLogUploadClient.ConferenceEndReason.DETECT_ALONE_CONFERENCE) {
			context.conferenceEndReason = AnalysisLogUploadClient.ConferenceEndReason.USER_OPERATION;
		}
		context.setState(ConferenceLeaving.getInstance());
	}

	@Override
	public void stopConference(final ConferenceContext context) {
		// Moves to ConferenceLeaving without touching conferenceEndReason, so the reason set at
		// entry or by an earlier event is kept.
		context.setState(ConferenceLeaving.getInstance());
	}

	/**
	 * Signs the client off on a queued task; the state does not change here.
	 */
	@Override
	public void unInitializeInstance(final ConferenceContext context) {
		context.startTask(new Runnable() {
			@Override
			public void run() {
				context.conference.mibevoClient.signOff();
			}
		});
	}

	/**
	 * Fetches attendees on a queued task while holding ConferenceContext.threadLock, so
	 * fetch-and-refresh passes that take that lock run one at a time. Errors are mapped for the
	 * callback: web-client errors through onGetAttendeeListFail, auth errors to
	 * REFRESH_TOKEN_FAILED with a detail code, discovery, JSON and IO errors to
	 * REFRESH_TOKEN_FAILED without one, and IllegalArgumentException to GET_ATTENDEE_LIST_FAILED.
	 * A null callback suppresses only the notification; a successful fetch still updates the
	 * cache.
	 */
	@Override
	public void getAttendeeList(final ConferenceContext context,
						 final Conference.GetAttendeeListCallback getAttendeeListCallback) {
		// The proxy setting is applied to the session's web client on the caller thread, before
		// the task is queued.
		final ConferenceStateWebClient client =
				context.conference.session.getConferenceStateWebClient();
		client.setHttpProxySetting(
				context.conference.session.getHttpProxySetting());

		context.startTask(new Runnable() {
			@Override
			public void run() {
				synchronized (ConferenceContext.threadLock) {
					try {
						// The GETTING_ATTENDEE_LIST timer timeout doubles as the request timeout
						// and is narrowed to int.
						AttendeeInfo[] attendees = client
								.getAttendeeList(context.confId, (int) ConferenceTimerType.GETTING_ATTENDEE_LIST.getTimeout());
						onGetAttendeeListSuccess(context, attendees, getAttendeeListCallback);
					} catch (ConferenceStateWebClientException e) {
						onGetAttendeeListFail(e, getAttendeeListCallback);
					} catch (AuthClientException e) {
						if (getAttendeeListCallback != null) {
							getAttendeeListCallback.onGetAttendeeListFail(
									new SessionException(SessionError.REFRESH_TOKEN_FAILED,
											SessionDetailError.getEnum(e.getError()),
											e.getMessage()));
						}
					} catch (DiscoveryClientException | JSONException | IOException e) {
						if (getAttendeeListCallback != null) {
							getAttendeeListCallback.onGetAttendeeListFail(
									new SessionException(SessionError.REFRESH_TOKEN_FAILED,
											e.getMessage()));
						}
					} catch (IllegalArgumentException e) {
						if (getAttendeeListCallback != null) {
							getAttendeeListCallback.onGetAttendeeListFail(
									new ConferenceException(ConferenceError.GET_ATTENDEE_LIST_FAILED,
													null, e.getMessage()));
						}
					}
				}
			}
		});
	}

	@Override
	public Bandwidth getBandwidth(final ConferenceContext context) {
		return context.conference.mibevoClient.getBandWidth();
	}

	@Override
	public void setOrientation(final ConferenceContext context,
						final Conference.OrientationType orientationType) {
		// The orientation is passed as its enum ordinal, so reordering the
		// Conference.OrientationType constants changes the numbers the client receives.
		context.conference.mibevoClient.setOrientation(orientationType.ordinal());
	}

	@Override
	public void setSpeakerVolume(final ConferenceContext context,
						  int volume) {
		context.conference.mibevoClient.setSpeakerVolume(volume);
	}

	@Override
	public void setMicrophoneVolume(final ConferenceContext context, int volume) {
		context.conference.mibevoClient.setMicrophoneVolume(volume);
	}

	@Override
	public void setEchoCancellation(final ConferenceContext context, boolean enable) {
		context.conference.mibevoClient.setEchoCancellation(enable);
	}

	@Override
	public void setAutomaticGainControl(final ConferenceContext context, boolean enable) {
		context.conference.mibevoClient.setAutomaticGainControl(enable);
	}

	@Override
	public int getParticipantsNumber(final ConferenceContext context) {
		return context.conference.mibevoClient.getParticipantsNumber();
	}

	@Override
	public void setMicrophoneMute(final ConferenceContext context, boolean isMute) {
		context.conference.mibevoClient.setMicrophoneMute(isMute);
	}

	@Override
	public boolean isMicrophoneMute(final ConferenceContext context) {
		return context.conference.mibevoClient.isMicrophoneMute();
	}

	@Override
	public void setSpeakerMute(final ConferenceContext context,
						boolean isMute) {
		context.conference.mibevoClient.setSpeakerMute(isMute);
	}

	@Override
	public boolean isSpeakerMute(final ConferenceContext context) {
		return context.conference.mibevoClient.isSpeakerMute();
	}

	@Override
	public void setCameraMute(final ConferenceContext context,
					   boolean isMute) {
		// カメラのミュートを解除する場合のみ（isMute=false）
		// LmiVideoCapturerのミュートも解除する
		if (!isMute && LmiVideoCapturer.isCameraMute()) {
			LmiVideoCapturer.setCameraMute(isMute);
		}
		context.conference.mibevoClient.setCameraMute(isMute);
	}

	@Override
	public boolean isCameraMute(final ConferenceContext context) {
		return context.conference.mibevoClient.isCameraMute();
	}

	@Override
	public void resumeCameraDevice(final ConferenceContext context) {
		context.conference.mibevoClient.resumeCameraDevice();
	}

	@Override
	public void setCameraDevice(final ConferenceContext context,
						 int cameraDeviceId) {
		// For a UVC device the requested id is replaced by the context's selected UVC id, so every
		// UVC id maps to that one camera; other ids pass through unchanged.
		if (context.getCameraType(cameraDeviceId) == CameraController.CameraType.UVC) {
			// USBカメラの場合は内部で保持しているIDに切り替える
			cameraDeviceId = context.getSelectUvcCameraDeviceId();
			context.conference.mibevoClient.setCameraDevice(cameraDeviceId);
		} else {
			context.conference.mibevoClient.setCameraDevice(cameraDeviceId);
		}
	}

	@Override
	public int getCurrentCameraDeviceId(final ConferenceContext context) {
		// Example of the clamp below: cameraId 3 with 2 cameras returns 1. With a camera count of
		// 0, any explicit id clamps to -1.
		boolean isCameraAutoSelect = (context.cameraId == -1);
		if (isCameraAutoSelect) {
			// カメラがAuto設定の場合の処理
			return context.conference.mibevoClient.getCurrentCameraDeviceId();
		} else {
			// カメラがAuto以外の設定の場合の処理
			int currentCameraId = context.cameraId; // Default Camera ID
			if (currentCameraId >= context.getNumberOfCameras()) {
				// IDがカメラ数以上の場合は最後のカメラを返す（0始まりなので-1）
				currentCameraId = context.getNumberOfCameras() - 1;
			}
			return currentCameraId;
		}
	}

	@Override
	public void setParticipantNameVisible(final ConferenceContext context,
								   boolean visible) {
		context.conference.mibevoClient.setParticipantNameVisible(visible);
	}

	@Override
	public void setParticipantPriority(final ConferenceContext context) {
		// The same Runnable is queued twice and reads attendeesCache when it runs, not when it is
		// created, so the second run sees the refreshed cache. Attendees whose participant id was
		// missing during the first pass get their priority once it appears. If the refresh fails,
		// only the first pass happens.
		final Runnable executeSetParticipantPriorityRunner = new Runnable() {
			public void run() {
				for (AttendeeInfo info : context.attendeesCache.getList()) {
					setParticipantPriority(context, info);
				}
			}
		};

		context.startTask(executeSetParticipantPriorityRunner);

		// 最新情報を取得してからもう一度実行する
		try {
			// An IOException from issuing the refresh is only logged; the first pass has already
			// been queued.
			internalGetAttendeeList(context, new Conference.GetAttendeeListCallback() {
				@Override
				public void onGetAttendeeListSuccess(List<Contact> attendees) {
					context.startTask(executeSetParticipantPriorityRunner);
				}

				@Override
				public void onGetAttendeeListFail(VCException e) {
				}
			});
		} catch (IOException e) {
			logger.error(e.toString());
		}
	}

	@Override
	public boolean isParticipantNameVisible(final ConferenceContext context) {
		return context.conference.mibevoClient.isParticipantNameVisible();
	}

	@Override
	public void setParticipantsDockVisible(final ConferenceContext context,
									boolean visible) {
		context.conference.mibevoClient.setParticipantsDockVisible(visible);
	}

	@Override
	public void setApplicationsDockVisible(final ConferenceContext context,
									boolean visible) {
		context.conference.mibevoClient.setApplicationsDockVisible(visible);
	}

	/**
	 * Fetches a fresh attendee list instead of using the cache, finds the attendee with the given
	 * cid and sets the name for its participant id. A custom layout uses setParticipantName and
	 * any other layout setDisplayName. Each failure (fetch error, null participant id, unknown
	 * cid) is reported as SET_DISPLAY_NAME_FAILED with its own detail code.
	 */
	@Override
	public void setDisplayName(final ConferenceContext context,
						final String cid, final String displayName) {
		context.startTask(new Runnable() {
			@Override
			public void run() {

				ConferenceStateWebClient conferenceStateWebClient =
						context.conference.session.getConferenceStateWebClient();
				conferenceStateWebClient.setHttpProxySetting(
						context.conference.session.getHttpProxySetting());
				AttendeeInfo[] attendees;
				try {
					attendees = conferenceStateWebClient
							.getAttendeeList(
									context.confId,
									(int) ConferenceTimerType.GETTING_ATTENDEE_LIST.getTimeout());
				} catch (Exception e) {
					// Any exception type from the fetch, including unchecked ones, lands here and
					// is reported with NETWORK_ERROR detail.
					context.conference.onConferenceError(
							new ConferenceException(ConferenceError.SET_DISPLAY_NAME_FAILED,
									ConferenceDetailError.NETWORK_ERROR, e),
							instance);
					return;
				}

				for (final AttendeeInfo info : attendees) {
					if (cid.equals(info.getCid())) {
						String participantId = info.getParticipantId();
						if (participantId == null) {
							context.conference.onConferenceError(new ConferenceException(
											ConferenceError.SET_DISPLAY_NAME_FAILED,
											ConferenceDetailError.STATE_ERROR_NULL_PARTICIPANT_ID, ""),
									instance);
						} else {
							if (context.conference.isCustomLayoutEnabled()) {
								context.conference.mibevoClient.setParticipantName(participantId, displayName);
							} else {
								context.conference.mibevoClient.setDisplayName(participantId, displayName);
							}
						}
						// Only the first attendee with a matching cid is handled, whether or not
						// it had a participant id.
						return;
					}
				}

				context.conference.onConferenceError(new ConferenceException(
								ConferenceError.SET_DISPLAY_NAME_FAILED,
								ConferenceDetailError.STATE_ERROR_NOT_EXIST_CID, ""),
						instance);
			}
		});
	}

	@Override
	public void setDefaultParticipantPriority(final ConferenceContext context,
									   int priority) {
		context.conference.mibevoClient.setDefaultParticipantPriority(priority);
	}

	/**
	 * Throws IOException outside loudest-priority mode. As with setParticipantPriority, the runner
	 * is queued once against the cache and again after a refresh, so the client can receive two
	 * setDisplayPriority calls, each with its own timestamp. Unlike there, an IOException from
	 * issuing the refresh reaches the caller.
	 */
	@Override
	public void setDisplayPriority(final ConferenceContext context, final String cid, final boolean isOn) throws IOException {

		// ラウドネス優先モード以外の場合は処理を実行しない
		if (!isLoudestPriorityMode(context)) {
			throw new IOException("setDisplayPriority is not allowed in Not loudest mode.");
		}

		final Runnable setLoudestModeDisplayPriorityRunner = new Runnable() {
			public void run() {
				String participantId = "";
				for (AttendeeInfo info : context.attendeesCache.getList()) {
					if (info.getCid().equals(cid)) {
						participantId = info.getParticipantId();
						break;
					}
				}

				// Null or empty means no cached attendee with this cid has a participant id.
				if (participantId == null || participantId.isEmpty()) {
					logger.error("Failed to setDisplayPriority. ParticipantId is not found.");
					return;
				}

				setLoudestModeDisplayPriority(context, participantId, isOn);
			}
		};

		context.startTask(setLoudestModeDisplayPriorityRunner);

		// アトンデントリスト取得後、タスクを再投入
		internalGetAttendeeList(context, new Conference.GetAttendeeListCallback() {
			@Override
			public void onGetAttendeeListSuccess(List<Contact> attendees) {
				context.startTask(setLoudestModeDisplayPriorityRunner);
			}

			@Override
			public void onGetAttendeeListFail(VCException e) {
			}
		});
	}

	/**
	 * Also throws IOException outside loudest-priority mode. Reads only the cached attendees
	 * without a refresh, so a cid that joined after the last refresh yields false and an error
	 * log.
	 */
	@Override
	public boolean isDisplayPriority(final ConferenceContext context, final String cid) throws IOException {

		// ラウドネス優先モード以外の場合は処理を実行しない
		if (!isLoudestPriorityMode(context)) {
			throw new IOException("isDisplayPriority is not allowed in Not loudest mode.");
		}

		// アトンデントリストから cid を元に participant_id を取得
		String participantId = "";
		for (AttendeeInfo info : context.attendeesCache.getList()) {
			if (info.getCid().equals(cid)) {
				participantId = info.getParticipantId();
				break;
			}
		}

		if (participantId == null || participantId.isEmpty()) {
			logger.error("Failed to isDisplayPriority. ParticipantId is not found.");
			return false;
		}

		return context.conference.mibevoClient.isDisplayPriority(participantId);
	}

	/**
	 * Unlike isDisplayPriority, this does not require loudest-priority mode; an unknown cid or
	 * missing participant id yields false.
	 */
	@Override
	public boolean isParticipantPriorityHidden(final ConferenceContext context, final String cid) {
		// アトンデントリストから cid を元に participant_id を取得
		String participantId = "";
		for (AttendeeInfo info : context.attendeesCache.getList()) {
			if (info.getCid().equals(cid)) {
				participantId = info.getParticipantId();
				break;
			}
		}

		if (participantId == null || participantId.isEmpty()) {
			logger.error("Failed to isParticipantPriorityHidden. ParticipantId is not found.");
			return false;
		}

		return context.conference.mibevoClient.isParticipantPriorityHidden(participantId);
	}

	@Override
	public void clearParticipantPriority(final ConferenceContext context, List<String> cidList){
		// Applies stored priorities for every cached attendee in the same two passes as
		// setParticipantPriority, once right away and once after a refresh. Entries whose priority
		// equals the default are removed from participantPriorityMap as they are applied.
		final Runnable executeSetParticipantPriorityRunner = new Runnable() {
			public void run() {
				for (AttendeeInfo info : context.attendeesCache.getList()) {
					setParticipantPriority(context, info);
				}
			}
		};

		context.startTask(executeSetParticipantPriorityRunner);

		// 最新情報を取得してから実行
		try {
			internalGetAttendeeList(context, new Conference.GetAttendeeListCallback() {
				@Override
				public void onGetAttendeeListSuccess(List<Contact> attendees) {
					context.startTask(executeSetParticipantPriorityRunner);
				}

				@Override
				public void onGetAttendeeListFail(VCException e) {
				}
			});
		} catch (IOException e) {
			logger.error(e.toString());
		}
	}

	@Override
	public void setLoudestPriorityModeEnable(final ConferenceContext context, final boolean isLoudestPriorityModeEnabled) throws IOException {

		// Refused while any video is display-prioritized or hidden, since the mode cannot change
		// then; the message embeds this state's toString.
		if (context.conference.mibevoClient.isDisplayPriorityOrHiddenElementExist()) {
			String mes = "setLoudestPriorityModeEnable is not allowed in " + instance +
					" and When exist video of hidden or video of display priority.";
			throw new IOException(mes);
		}

		// SDKの呼び出し前にシステムで保持している状態を更新
		context.isLoudestPriorityModeEnabled = isLoudestPriorityModeEnabled;

		// 指定の設定をSDK内部に反映させる
		context.conference.mibevoClient.setLoudestPriorityModeEnable(isLoudestPriorityModeEnabled);
	}

	@Override
	public ConferenceDockInfo getConferenceDockInfo(final ConferenceContext context){
		return context.conference.mibevoClient.getConferenceDockInfo();
	}

	@Override
	public void setViewMode(final ConferenceContext context, final Conference.ViewMode viewMode) {
		context.conference.mibevoClient.setViewMode(viewMode);
	}

	@Override
	public void setShowViewNum(final ConferenceContext context, int showViewNum) {
		context.conference.mibevoClient.setShowViewNum(showViewNum);
	}

	@Override
	public boolean hasApplicationShare(final ConferenceContext context) {
		return context.conference.mibevoClient.hasApplicationShare();
	}

	@Override
	public void setVRMode(final ConferenceContext context, Conference.VRMode vrMode) {
		context.conference.mibevoClient.setVRMode(vrMode);
	}

	@Override
	public void setDefaultImageConversion(final ConferenceContext context, Conference.ImageConversionType conversionType) {
		context.conference.mibevoClient.setDefaultImageConversion(conversionType);
	}

	@Override
	public void set360ViewAutoScrollEnable(final ConferenceContext context, boolean autoScrollEnable) {
		context.conference.mibevoClient.set360ViewAutoScrollEnable(autoScrollEnable);
	}

	@Override
	public void set360ViewPointEnable(final ConferenceContext context, boolean viewPointEnable) {
		context.conference.mibevoClient.set360ViewPointEnable(viewPointEnable);
	}

	@Override
	public void setShare360ViewEnable(final ConferenceContext context, boolean share360ViewEnable) {
		context.conference.mibevoClient.setShare360ViewEnable(share360ViewEnable);
	}

	@Override
	public void zoomIn(final ConferenceContext context) {
		context.conference.mibevoClient.zoomIn();
	}

	@Override
	public void zoomOut(final ConferenceContext context){
		context.conference.mibevoClient.zoomOut();
	}

	@Override
	public void resetVRViewPosition(final ConferenceContext context) {
		context.conference.mibevoClient.resetVRViewPosition();
	}

	@Override
	public void resetScreenParametersAllView(final ConferenceContext context) {
		context.conference.mibevoClient.resetScreenParametersAllView();
	}

	@Override
	public void requestSync360View(final ConferenceContext context, final String cid) {

		// The cid is remembered so that each later attendee refresh (in onGetAttendeeListSuccess
		// and requestParticipantName) sends requestSync360View once the cid has a participant id.
		// The queued task tries the cached list right away.
		synchronized (syncRequestCidLock) {
			context.syncRequestCid = cid;
		}

		context.startTask(new Runnable() {
			public void run() {
				for (AttendeeInfo info : context.attendeesCache.getList()) {
					if (info.getCid().equals(cid)) {
						if (info.getParticipantId() != null) {
							context.conference.mibevoClient.requestSync360View(info.getParticipantId());
						}
						break;
					}
				}
			}
		});

		try {
			// The refresh carries no callback; its success path compares each attendee with
			// syncRequestCid and sends the request. An IOException from issuing it is only logged.
			internalGetAttendeeList(context, null);
		} catch (IOException e) {
			logger.error(e.toString());
		}
	}

	/**
	 * Clears the stored cid first so no later attendee refresh resends a sync request, then tells
	 * the client on a queued task.
	 */
	@Override
	public void clearSync360ViewRequest(final ConferenceContext context) {

		synchronized (syncRequestCidLock) {
			context.syncRequestCid = "";
		}

		context.startTask(new Runnable() {
			public void run() {
				context.conference.mibevoClient.clearSync360ViewRequest();
			}
		});
	}

	@Override
	public void set360ViewPerspectiveModeEnable(final ConferenceContext context, boolean perspectiveModeEnable) {
		context.conference.mibevoClient.set360ViewPerspectiveModeEnable(perspectiveModeEnable);
	}

	/**
	 * Resolves the participant id from the cache only. An unknown cid or missing participant id is
	 * logged as a warning and the call returns quietly instead of throwing.
	 */
	@Override
	public void setFullScreen(final ConferenceContext context, final String cid, final Conference.ViewMode viewMode) throws IOException {

		// アトンデントリストから cid を元に participant_id を取得
		String participantId = "";
		for (AttendeeInfo info : context.attendeesCache.getList()) {
			if (info.getCid().equals(cid)) {
				participantId = info.getParticipantId();
				break;
			}
		}

		if (participantId == null || participantId.isEmpty()) {
			logger.warn("participantId is not found. cid: " + cid);
			return;
		}

		context.conference.mibevoClient.setFullScreen(participantId, viewMode);
	}

	/**
	 * Only realigns the device: when the current camera is UVC and its id differs from the
	 * selected UVC id, the client switches to the selected one; otherwise nothing happens.
	 */
	@Override
	public void selectCameraCapability(final ConferenceContext context, String deviceId, int width, int height) {
		// 現在のカメラがUSBカメラの場合、選択中のUSBカメラIDと異なればそのIDに切り替える
		int currentCameraDevice = getCurrentCameraDeviceId(context);
		if (context.getCameraType(currentCameraDevice) == CameraController.CameraType.UVC) {
			int uvcCameraDeviceId = context.getSelectUvcCameraDeviceId();
			if (currentCameraDevice != uvcCameraDeviceId) {
				context.conference.mibevoClient.setCameraDevice(uvcCameraDeviceId);
			}
		}
	}

	/**
	 * Unlike setCameraMute, the capturer flag is cleared whenever it is set, before the device id
	 * is resolved.
	 */
	@Override
	public void switchFromMuteToAnotherCamera(final ConferenceContext context, int deviceId) {
		// ミュート中のカメラから別のカメラに切り替える処理を行う
		// LmiVideoCapturerのミュートを解除してから、MibevoClient経由でカメラを切り替える
		if (LmiVideoCapturer.isCameraMute()) {
			LmiVideoCapturer.setCameraMute(false);
		}
		// USBカメラの場合は内部で保持してるUSBカメラIDに切り替える
		if (context.getCameraType(deviceId) == CameraController.CameraType.UVC) {
			deviceId = context.getSelectUvcCameraDeviceId();
		}

		// デバイスIDを指定して、カメラを切り替え
		context.conference.mibevoClient.switchFromMuteToAnotherCamera(deviceId);
	}

	/**
	 * Diffs the new attendee array against the participant ids in the cache. New ids are announced
	 * to the client as joins, ids no longer present as leaves, and then the cache is replaced.
	 * Each attendee also yields a Contact for the callback. When the session's contact cache lacks
	 * it, or holds it outside its contact list, an offline placeholder is built instead, carrying
	 * the user's display name only for the user's own cid. A stored sync cid triggers
	 * requestSync360View here.
	 */
	private void onGetAttendeeListSuccess(ConferenceContext context,
										  AttendeeInfo[] attendees,
										  Conference.GetAttendeeListCallback getAttendeeListCallback) {
		// Snapshotted before refreshAll replaces the cache contents; the HashSet makes each
		// contains check constant time.
		Set<String> olds = new HashSet<>(context.attendeesCache.getParticipantIds());
		List<Contact> newContacts = new ArrayList<>();
		List<String> joinedParticipants = new ArrayList<>();
		List<String> currentParticipants = new ArrayList<>();
		for(AttendeeInfo attendee : attendees) {
			String cid = attendee.getCid();
			String participantId = attendee.getParticipantId();
			currentParticipants.add(participantId);
			if (!olds.contains(participantId)) {
				joinedParticipants.add(attendee.getParticipantId());
			}
			Contact contact = context.conference.session.getContactCache().get(cid);
			if (contact == null) {
				UserInfoClient userInfoClient = context.conference.session.getUserInfoClient();
				if (userInfoClient.getCid().equals(cid)) {
					contact = new Contact.Builder()
							.cid(cid)
							.name(userInfoClient.getDisplayName())
							.nameKana("")
							.presenceStateType(Session.PresenceStateType.OFFLINE)
							.build();
				} else {
					contact = new Contact.Builder()
							.cid(cid)
							.name("")
							.nameKana("")
							.presenceStateType(Session.PresenceStateType.OFFLINE)
							.build();
				}
			} else {
				if (!context.conference.session.getContactCache().getContactList().contains(contact)) {
					contact = new Contact.Builder()
							.cid(cid)
							.name("")
							.nameKana("")
							.presenceStateType(Session.PresenceStateType.OFFLINE)
							.build();
				}
			}
			newContacts.add(contact);

			// Checked under the lock so a concurrent clearSync360ViewRequest takes effect either
			// before this comparison or after the request is sent.
			synchronized (syncRequestCidLock) {
				if (attendee.getCid().equals(context.syncRequestCid)) {
					if (attendee.getParticipantId() != null) {
						context.conference.mibevoClient.requestSync360View(attendee.getParticipantId());
					}
				}
			}
		}

		// Joins are announced before leaves, and both before the cache is refreshed.
		for(String participantId : joinedParticipants) {
			context.conference.mibevoClient.onParticipantConferenceJoin(participantId);
		}

		// This must run before attendeesCache.refreshAll below, because attendeesCache.get still
		// returns the departing attendee only while the cache holds the previous list.
		for(String participantId : olds) {
			if (!currentParticipants.contains(participantId)) {
				AttendeeInfo attendeeInfo = context.attendeesCache.get(participantId);
				leaveAttendee(context, attendeeInfo);
			}
		}

		// The callback receives contacts only after the cache holds the new list, so code it runs
		// sees current participant ids.
		context.attendeesCache.refreshAll(attendees);
		if (getAttendeeListCallback != null) {
			getAttendeeListCallback.onGetAttendeeListSuccess(newContacts);
		}
	}

	/**
	 * Only TIME_OUT and NETWORK_ERROR get a detail code; any other web-client error reaches the
	 * callback with a null detail.
	 */
	private void onGetAttendeeListFail(ConferenceStateWebClientException e,
									   Conference.GetAttendeeListCallback getAttendeeListCallback) {
		ConferenceDetailError detailError = null;
		switch (e.getError()) {
			case TIME_OUT:
				detailError = ConferenceDetailError.TIME_OUT;
				break;

			case NETWORK_ERROR:
				detailError = ConferenceDetailError.NETWORK_ERROR;
				break;
		}

		if (getAttendeeListCallback != null) {
			getAttendeeListCallback.onGetAttendeeListFail(new ConferenceException(
					ConferenceError.GET_ATTENDEE_LIST_FAILED, detailError, e.getMessage()));
		}
	}

	/**
	 * A login arriving during a call is treated as an internal error: a queued task raises it and
	 * signs the client off, while the switch to ConferenceIdle happens on the calling thread.
	 */
	@Override
	public void onLogin(final ConferenceContext context) {
		// エラーを通知してサインオフし、アイドル状態に戻る
		context.startTask(new Runnable() {
			@Override
			public void run() {
				context.conference.onConferenceError(
						new ConferenceException(ConferenceError.INTERNAL_ERROR, null, ""),
						instance);
				context.conference.mibevoClient.signOff();
			}
		});

		context.setState(ConferenceIdle.getInstance());
	}

	/**
	 * Reports the call as ended rather than failed, signs off, and goes straight to ConferenceIdle
	 * without passing through ConferenceLeaving.
	 */
	@Override
	public void onLogout(final ConferenceContext context, final String message) {
		context.startTask(new Runnable() {
			@Override
			public void run() {
				context.conference.onConferenceEnded();
				context.conference.mibevoClient.signOff();
			}
		});

		context.setState(ConferenceIdle.getInstance());
	}

	/**
	 * Any invitation arriving during a call is rejected; the state does not change, and a failed
	 * rejection is reported as an internal error.
	 */
	@Override
	public void onInviteRequest(final ConferenceContext context, final String messageFrom,
						 String jid, final String confId, boolean isPrivate,
						 MibevoInformation mibevoInformation) {
		context.startTask(new Runnable() {
			@Override
			public void run() {
				try {
					context.conference.conferenceXmppClient.reject(messageFrom, confId);
				} catch (IOException e) {
					String errorMessage = String.format("%s was occurred", e);
					logger.error(errorMessage, e);
					context.conference.onConferenceError(
							new ConferenceException(ConferenceError.INTERNAL_ERROR, null,
									errorMessage, e),
							instance);
				}
			}
		});
	}

	@Override
	public void onLeaveResponse(final ConferenceContext context, final String confId,
						 final String confSessionId, final int code) {

		// onLeaveResponse が呼ばれたことを記録
		context.onLeaveResponseIsAlreadyCalled.set(true);

		// Code 0 counts as a user operation and any other code as a server exit, replacing
		// whatever reason was stored, including DETECT_ALONE_CONFERENCE.
		if (code == 0) {
			context.conferenceEndReason = AnalysisLogUploadClient.ConferenceEndReason.USER_OPERATION;
		} else {
			context.conferenceEndReason = AnalysisLogUploadClient.ConferenceEndReason.EXITED_BY_SERVER;
		}

		context.setState(ConferenceLeaving.getInstance());
	}

	/**
	 * Maps the XMPP error to a detail code and reports it with the current contact's cid and name,
	 * then signs off; the state switches to ConferenceIdle on the calling thread.
	 */
	@Override
	public void onConferenceError(final ConferenceContext context, final ConferenceXmppError error, final String message) {
		context.startTask(new Runnable() {
			@Override
			public void run() {
				ConferenceDetailError detailError = ConferenceDetailError.getEnum(error);
				String cid = context.contact.getCid();
				String name = context.contact.getName();
				context.conference.onConferenceError(
						new ConferenceException(ConferenceError.COMMON_ERROR, detailError,
								message, cid, name),
						instance);
				context.conference.mibevoClient.signOff();
			}
		});

		context.setState(ConferenceIdle.getInstance());
	}

	/**
	 * Moves to ConferenceLeaving without touching any flag or end reason.
	 */
	@Override
	public void onConferenceDisconnecting(final ConferenceContext context) {
		context.setState(ConferenceLeaving.getInstance());
	}

	/**
	 * Unlike onConferenceDisconnecting, this records that the end event arrived before moving to
	 * ConferenceLeaving.
	 */
	@Override
	public void onConferenceEnded(final ConferenceContext context) {
		context.onConferenceEndedIsAlreadyCalled.set(true);
		context.setState(ConferenceLeaving.getInstance());
	}

	/**
	 * Reports the client error with its numeric message type but stays in this state.
	 */
	@Override
	public void onMibevoError(final ConferenceContext context, final int messageType) {
		context.startTask(new Runnable() {
			@Override
			public void run() {
				context.conference.onConferenceError(
						new ConferenceException(ConferenceError.COMMON_ERROR,
								ConferenceDetailError.V_CLIENT_ERROR,
								String.format("Error occurred in MibevoClient messageType = %d", messageType)), instance);
			}
		});
	}

	/**
	 * Forwards the share change to the conference on a queued task.
	 */
	@Override
	public void onMibevoShareStateChanged(final ConferenceContext context, final boolean hasShare) {
		context.startTask(new Runnable() {
			@Override
			public void run() {
				context.conference.onShareStateChanged(hasShare);
			}
		});
	}

	/**
	 * Each new request resets the shared retry counter, so retries for requests already in flight
	 * also restart from zero.
	 */
	@Override
	public void onRequestParticipantName(final ConferenceContext context, String participantId) {
		context.requestParticipantNameSet.add(participantId);
		context.getParticipantNameRetryCount.set(0);
		requestParticipantName(context, participantId);
	}

	/**
	 * Counts attempts with the shared counter. Example with a maximum of 3: the first failure sets
	 * 1, the second sets 2, and the third computes 3, gives up, resets the counter and drops the
	 * participant id from the pending set.
	 */
	private void retryGetAttendeeList(final ConferenceContext context, String participantId) {
		int count = context.getParticipantNameRetryCount.get() + 1;
		if (count >= ConferenceContext.GET_PARTICIPANT_NAME_RETRY_COUNT_MAX) {
			// retry over
			logger.warn("getAttendeeList() is retry over.");
			context.getParticipantNameRetryCount.set(0);
			context.requestParticipantNameSet.remove(participantId);
		} else {
			// getAttendeeList をリトライ
			logger.warn("getAttendeeList() is retry. count=" + count);
			context.getParticipantNameRetryCount.set(count);
			requestParticipantName(context, participantId);
		}
	}

	/**
	 * Runs on the participant-name task queue. It exits early when no names are pending or the
	 * context has left this state. Otherwise it fetches attendees and sets a name for every
	 * attendee, not only the requested one: the contact-list name when present and non-empty, the
	 * user's display name for the own cid when no contact is cached, and otherwise the cid itself.
	 */
	private void requestParticipantName(final ConferenceContext context, final String participantId) {
		context.startParticipantNameTask(new Runnable() {
			@Override
			public void run() {
				if (context.requestParticipantNameSet.size() == 0) {
					logger.debug("already got participant name.");
					return;
				}

				// Compared by identity with the singleton, so requests queued before the context
				// left this state do nothing.
				if (context.getState() != instance) {
					logger.debug("already conference ended");
					return;
				}

				AttendeeInfo[] attendees;
				try {
					ConferenceStateWebClient conferenceStateWebClient =
							context.conference.session.getConferenceStateWebClient();
					conferenceStateWebClient.setHttpProxySetting(
							context.conference.session.getHttpProxySetting());
					attendees = conferenceStateWebClient
							.getAttendeeList(
									context.confId,
									(int) ConferenceTimerType.GETTING_ATTENDEE_LIST.getTimeout());
				} catch (ConferenceStateWebClientException | AuthClientException |
						DiscoveryClientException | JSONException | IOException e) {
					// not attendee, network error
					retryGetAttendeeList(context, participantId);
					return;
				} catch (IllegalArgumentException e) {
					// An IllegalArgumentException is treated as permanent: the request is dropped
					// without retry.
					logger.warn("getAttendeeList() throw IllegalArgumentException.", e);
					// no retry
					context.getParticipantNameRetryCount.set(0);
					context.requestParticipantNameSet.remove(participantId);
					return;
				}

				for (AttendeeInfo attendee : attendees) {
					// One attendee without a participant id aborts the whole pass and schedules a
					// retry, even if names were already set for earlier attendees in the array.
					if (attendee.getParticipantId() == null ) {
						// ParticipantId must be not null
						retryGetAttendeeList(context, participantId);
						return;
					}

					String cid = attendee.getCid();
					String name = cid;
					Contact contact = context.conference.session.getContactCache().get(cid);
					if (contact != null) {
						if (context.conference.session.getContactCache().getContactList().contains(contact) &&
								!contact.getName().isEmpty()) {
							name = contact.getName();
						}
					} else {
						UserInfoClient userInfoClient = context.conference.session.getUserInfoClient();
						if (userInfoClient.getCid().equals(cid)) {
							name = userInfoClient.getDisplayName();
						}
					}

					logger.info(String.format("setParticipantName(cid=%s, participantId=%s, name=%s)",
							cid, attendee.getParticipantId(), name));

					context.conference.mibevoClient.setParticipantName(attendee.getParticipantId(), name);
					// participantId is set, remove requestParticipantNameSet
					context.requestParticipantNameSet.remove(attendee.getParticipantId());

					// The name pass also serves as an attendee refresh for a pending 360 sync
					// request.
					synchronized (syncRequestCidLock) {
						if (attendee.getCid().equals(context.syncRequestCid)) {
							if (attendee.getParticipantId() != null) {
								context.conference.mibevoClient.requestSync360View(attendee.getParticipantId());
							}
						}
					}
				}

				// 成功時にも呼ぶ
				context.getParticipantNameRetryCount.set(0);
				context.requestParticipantNameSet.remove(participantId);
			}
		});
	}

	/**
	 * Applies the stored priority for the attendee's cid, if any, under the map's lock. Once a
	 * priority equal to the default has been sent, the entry is removed and later passes skip that
	 * cid; non-default entries stay and are sent again on every pass.
	 */
	private void setParticipantPriority(ConferenceContext context, AttendeeInfo info) {
		if (info.getParticipantId() == null) {
			// No call SDK when ParticipantId is null
			logger.info("participant id is null");
			return;
		}

		synchronized (context.participantPriorityMap) {
			if (context.participantPriorityMap.containsKey(info.getCid())) {
				int priority = context.participantPriorityMap.get(info.getCid());
				context.conference.mibevoClient.setParticipantPriority(
						info.getParticipantId(), priority);

				if (priority == context.defaultParticipantPriority) {
					// remove item when SDK's priority is default
					logger.debug(String.format("remove(cid=%s)", info.getCid()));
					context.participantPriorityMap.remove(info.getCid());
				}
			}
		}
	}

	/**
	 * ラウドネス優先モードでの表示優先の設定を行う
	 *
	 * @param context       context
	 * @param participantId participant id
	 * @param enablePrior   true: 優先, false: 解除
	 */
	private void setLoudestModeDisplayPriority(ConferenceContext context, final String participantId, boolean enablePrior) {
		// Priority is expressed as a timestamp: enabling sends the current time in milliseconds,
		// disabling sends -1.
		long value = enablePrior ? System.currentTimeMillis() : -1;
		context.conference.mibevoClient.setDisplayPriority(participantId, value);
	}

	private boolean isLoudestPriorityMode(final ConferenceContext context) {
		return context.conference.mibevoClient.isLoudestModeEnable();
	}

	/**
	 * Translates the participant id to a cid through the cache, dropping unknown ids. A mediaType
	 * of 0 maps to VIDEO and any other value to APPLICATION.
	 */
	@Override
	public void onMibevoParticipantDoubleTapped(final ConferenceContext context, final String participantId, final int mediaType) {
		context.startTask(new Runnable() {
			@Override
			public void run() {
				AttendeeInfo attendee = context.attendeesCache.get(participantId);
				if (attendee == null) {
					return;
				}
				if (mediaType == 0) {
					context.conference.onParticipantDoubleTapped(attendee.getCid(), Conference.MediaType.VIDEO);
				} else {
					context.conference.onParticipantDoubleTapped(attendee.getCid(), Conference.MediaType.APPLICATION);
				}
			}
		});
	}

	@Override
	public void onUVCCameraConnected(final ConferenceContext context) {
		// Acts only when the current camera resolves to UVC; the saved mute state is restored
		// after the switch.
		int currentCameraId = getCurrentCameraDeviceId(context);
		boolean isUvcCamera = (context.getCameraType(currentCameraId) == CameraController.CameraType.UVC);

		// USBカメラの場合のみ処理を行う
		if (isUvcCamera) {
			// カメラミュート状態を退避
			boolean currentCameraMute = context.conference.mibevoClient.isCameraMute();
			// 新しく接続されたカメラのIDを取得
			int uvcCameraId = context.getSelectUvcCameraDeviceId();

			// ミュートしてカメラを切り替えます
			context.conference.mibevoClient.setCameraMute(true);
			context.conference.mibevoClient.setCameraDevice(uvcCameraId);

			// カメラがミュートしていない場合にのみ、ミュートを解除します
			if (currentCameraMute == false) {
				context.conference.mibevoClient.setCameraMute(false);
			}
		}
	}

	/**
	 * Ignores the count and refreshes the attendee list with no callback, so joins, leaves and the
	 * cache are updated through onGetAttendeeListSuccess.
	 */
	@Override
	public void onParticipantsChanged(final ConferenceContext context, int participantsNumber) {
		logger.info(String.format("%s#onParticipantsChanged()", this));
		try {
			internalGetAttendeeList(context, null);
		} catch (IOException e) {
			logger.error(e.toString());
		}
	}

	/**
	 * Synchronized on the shared singleton, so leave handling is serialized across all contexts.
	 * It drops the departing cid's stored priority and then tells the client the participant left.
	 */
	private synchronized void leaveAttendee(ConferenceContext context, AttendeeInfo attendee) {
		logger.info(String.format("Leave attendee: %s", attendee));
		synchronized (context.participantPriorityMap) {
			context.participantPriorityMap.remove(attendee.getCid());
		}
		String participantId = attendee.getParticipantId();
		context.conference.mibevoClient.onParticipantConferenceLeave(participantId);
	}

	/**
	 * Every internal refresh goes through ConferenceContext.getAttendeeList; an IOException it
	 * throws is passed to the caller.
	 */
	private void internalGetAttendeeList(ConferenceContext context, Conference.GetAttendeeListCallback callBack) throws IOException {
		context.getAttendeeList(callBack);
	}

	// For Unit Test
	void onGetAttendeeListSuccessCallForTestOnly(ConferenceContext context, AttendeeInfo[] attendees, Conference.GetAttendeeListCallback getAttendeeListCallback) {
		// Lets unit tests drive the private success handler directly with a prepared attendee
		// array.
		onGetAttendeeListSuccess(context, attendees, getAttendeeListCallback);
	}

	/**
	 * Lets unit tests drive the private leave handler directly.
	 */
	void leaveAttendeeCallForTestOnly(ConferenceContext context, AttendeeInfo attendee) {
		leaveAttendee(context, attendee);
	}
}
