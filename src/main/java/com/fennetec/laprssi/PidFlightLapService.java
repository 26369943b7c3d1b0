/*
 * Runs as a bound Android service that owns one serial link (USB, Bluetooth or TCP) to lap timing
 * devices and speaks MSP over it. A poll task queues status, lap and RSSI requests, and a request
 * queue sends the head request and resends it until a matching reply clears it. Incoming bytes
 * pass through the MSP parser back into onProcessedData, which discovers devices, updates their
 * state, records laps and posts EventBus events. A countdown loop on the same handler plays speech
 * or beeps before the start tone. Callers pick a transport with an init method and then call
 * connect; onConnect resets the device list and starts discovery.
 */
package com.fennetec.laprssi;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.fennetec.laprssi.events.ConnectionEvent;
import com.fennetec.laprssi.events.DeviceActivateEvent;
import com.fennetec.laprssi.events.LapEvent;
import com.fennetec.laprssi.events.MspEvent;
import com.fennetec.laprssi.events.StatusEvent;
import com.fennetec.laprssi.msp.models.Device;
import com.fennetec.laprssi.msp.models.Lap;
import com.fennetec.laprssi.serial.MspSerialData;
import com.fennetec.laprssi.serial.MspSerialProtocol;
import com.fennetec.laprssi.serial.SerialData;
import com.fennetec.laprssi.serial.SerialProtocol;
import com.fennetec.laprssi.serial.connection.BluetoothConnectionAdapter;
import com.fennetec.laprssi.serial.connection.ConnectionAdapter;
import com.fennetec.laprssi.serial.connection.TcpConnectionAdapter;
import com.fennetec.laprssi.serial.connection.UsbConnectionAdapter;
import com.fennetec.laprssi.util.Foreground;
import com.fennetec.laprssi.util.TTS;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.github.zafarkhaja.semver.Version;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * All three loops (request queue, poll and countdown) share one Handler made on the service's main
 * thread, and EventBus subscribers here use the MAIN thread mode, so the fields they touch are
 * used from one thread.
 */
public class PidFlightLapService extends Service implements ConnectionAdapter.ConnectionAdapterListener, SerialProtocol.SerialProtocolDataListener {
		public static final String TAG = PidFlightLapService.class.getSimpleName();
		/**
		 * Codes returned by getConnectionType and saved through the application; UNKNOWN is used
		 * when no adapter is set.
		 */
		public static final int CONNECTION_TYPE_UNKNOWN = 0;
		public static final int CONNECTION_TYPE_BLUETOOTH = 1;
		public static final int CONNECTION_TYPE_USB = 2;
		public static final int CONNECTION_TYPE_TCP = 3;

		/**
		 * Queue of MSP requests, run on the service handler.
		 */
		private MspRequestQueueRunnable mspRequestQueue = new MspRequestQueueRunnable();
		/**
		 * Devices found by discovery. The list is emptied on every connect and disconnect, and it
		 * holds at most one device unless the application reports the full version.
		 */
		private List<Device> devices = new LinkedList<>();
		/**
		 * Set when a SET_DEVICE_ID frame arrives with the outgoing direction. The RSSI range
		 * getters return their fallbacks until then.
		 */
		private boolean devicesInitialised;
		private Handler handler = new Handler();
		private TTS tts;
		private IBinder binder = new PidFlightLapServiceBinder();
		/**
		 * Package-private flag that gates polling, sending and reply handling. It is set at the
		 * start of onConnect and cleared near the end of onDisconnect.
		 */
		boolean connected = false;
		private MediaPlayer beep;
		private MediaPlayer raceStartTone;
		private PidFlightLapApplication application;
		/**
		 * Null until one of the init methods runs, so connect needs an init call first.
		 */
		private ConnectionAdapter connection;
		/**
		 * Recreated on each onConnect with this service as its listener; processResponse drops
		 * bytes while it is null.
		 */
		private MspSerialProtocol serialProtocol;
		/**
		 * Handles the race start countdown
		 */
		private RaceCountdownRunnable raceCountdown = new RaceCountdownRunnable();
		/**
		 * Task that polls devices for updated data and submits request over serial
		 */
		private Runnable devicePollTask = new Runnable() {
				// These intervals only matter while throttleRequests is true. Otherwise status and
				// RSSI are queued on every 250 ms pass.
				private static final int INTERVAL_STATUS = 1000;
				private static final int INTERVAL_LAP = 500;
				private static final int INTERVAL_RSSI = 2000;
				private long statusLastRun = 0;
				private long lapLastRun = 0;
				private long rssiLastRun = 0;

				@Override
				public void run() {
					// Rescheduled first, so the loop keeps running every 250 ms whether or not a
					// link is up.
					handler.postDelayed(this, 250);
					if (isConnected()) {
						long currentTime = System.currentTimeMillis();

						// request status
						if (!throttleRequests() || (currentTime - statusLastRun) > INTERVAL_STATUS) {
							queueRequestMsp(new MspSerialData(MspSerialProtocol.MSP_STATUS));
							statusLastRun = currentTime;
						}

						// request last lap
						if ((isDevicesTiming() && !throttleRequests()) || (currentTime - lapLastRun) > INTERVAL_LAP) {
							queueRequestMsp(new MspSerialData(MspSerialProtocol.MSP_LAP));
							lapLastRun = currentTime;
						}

						// only request rssi when the app is in the foreground
						if (Foreground.get().isForeground() && (!throttleRequests() || (currentTime - rssiLastRun) > INTERVAL_RSSI)) {
							queueRequestMsp(new MspSerialData(MspSerialProtocol.MSP_RSSI));
							rssiLastRun = currentTime;
						}
					}
				}
			};

		@Override
		public void onCreate() {
			// Register for events on this instance
			EventBus.getDefault().register(this);

			application = (PidFlightLapApplication) getApplication();

			// Initialise speech synthesis engine
			tts = new TTS(getApplicationContext());

			// Race countdown beep tones
			beep = MediaPlayer.create(this, R.raw.beep);
			// Both players are reused for every beep and are released in onDestroy.
			raceStartTone = MediaPlayer.create(this, R.raw.race_start_tone);

			// Start the request queue, poll and countdown loops
			handler.post(mspRequestQueue);
			handler.post(devicePollTask);
			// Each loop reschedules itself. The countdown loop returns after this first pass
			// because countdown is false, and start later runs it again.
			handler.post(raceCountdown);
		}

		/**
		 * Switching transport tears down the previous adapter first. Calling again with the same
		 * transport keeps the existing adapter and its connection.
		 */
		public void initUsb() {
			if (!isConnectionUsb()) {
				cleanup();
				connection = new UsbConnectionAdapter(this, this);
			}
		}

		public void initTcp() {
			if (!isConnectionTcp()) {
				cleanup();
				connection = new TcpConnectionAdapter(this, this);
			}
		}

		public void initBluetooth() {
			if (!isConnectionBluetooth()) {
				cleanup();
				connection = new BluetoothConnectionAdapter(this, this);
			}
		}

		public boolean isConnectionUsb() {
			return connection instanceof UsbConnectionAdapter;
		}

		public boolean isConnectionBluetooth() {
			return connection instanceof BluetoothConnectionAdapter;
		}

		public boolean isConnectionTcp() {
			return connection instanceof TcpConnectionAdapter;
		}

		public int getConnectionType() {
			// With no adapter set, none of the instanceof checks match and UNKNOWN is returned.
			return isConnectionUsb() ? CONNECTION_TYPE_USB
					: (isConnectionBluetooth() ? CONNECTION_TYPE_BLUETOOTH
					: (isConnectionTcp() ? CONNECTION_TYPE_TCP : CONNECTION_TYPE_UNKNOWN));
		}

		public ConnectionAdapter getConnection() {
			return connection;
		}

		/**
		 * Returns the live list, not a copy, so callers see discovery and resets as they happen.
		 */
		public List<Device> getDevices() {
			return devices;
		}

		/**
		 * Linear scan that returns null for an unknown id. onProcessedData relies on that null to
		 * ignore replies from devices not yet discovered.
		 */
		public Device getDeviceById(int deviceID) {
			for (Device device : getDevices()) {
				if (device.getId() == deviceID) {
					return device;
				}
			}
			return null;
		}

		public int getDeviceCount() {
			return devices.size();
		}

		/**
		 * Adds a device the first time its id answers discovery and asks the application to attach
		 * its saved pilot. It returns false for a duplicate id, or when one device already exists
		 * and the application is not the full version; in that case a second device's reply is
		 * ignored.
		 */
		private boolean createDevice(int deviceID) {
			if (application.isFullVersion() || getDeviceCount() < 1) {
				if (getDeviceById(deviceID) == null) {
					Device device = new Device(deviceID);
					devices.add(device);
					Timber.i("Found device " + deviceID);
					// Associate timing devices with a pilot
					application.loadTimingDevice(device);
					return true;
				}
			 }
			return false;
		}

		private void initDevices() {
			devicesInitialised = true;
			Timber.i("All devices initialised");
		}

		public boolean isDevicesInitialised() {
			return devicesInitialised;
		}

		/**
		 * Called on both connect and disconnect, so discovery always starts again from an empty
		 * list.
		 */
		private void resetDevices() {
			devicesInitialised = false;
			devices.clear();
		}

		/**
		 * With zero devices, neither this nor isMultiPilot is true.
		 */
		public boolean isSinglePilot() {
			return devices.size() == 1;
		}

		public boolean isMultiPilot() {
			return devices.size() > 1;
		}

		public void readDeviceSettings() {
			readDeviceSettings(MspSerialProtocol.WILDCARD_DEVICE_ID);
		}

		/**
		 * Queues four setting reads for the given id. Each reply is stored on the Device whose id
		 * it carries.
		 */
		public void readDeviceSettings(int deviceID) {
			queueRequestMsp(new MspSerialData(deviceID, MspSerialProtocol.MSP_CHANNEL));
			queueRequestMsp(new MspSerialData(deviceID, MspSerialProtocol.MSP_RSSI_THRESHOLD));
			queueRequestMsp(new MspSerialData(deviceID, MspSerialProtocol.MSP_LAP_MIN_TIME));
			queueRequestMsp(new MspSerialData(deviceID, MspSerialProtocol.MSP_LAP_MAX));
		}

		/**
		 * Returns an array representing the status of all devices
		 * @return [0] device status, [1] timer status
		 */
		public int[] getDevicesStatus() {
			// An empty list gives {inactive, waiting}. Any timing device sets [0] to timing, and a
			// started timer on such a device ends the scan with [1] set to started.
			int[] status = { Device.DEVICE_INACTIVE, Device.TIMER_WAITING };
			for (Device device : getDevices()) {
				// Idle is only taken from inactive, and calibrating only from idle. For example,
				// devices [idle, calibrating] give idle and then calibrating, while [calibrating,
				// idle] stay inactive and then become idle.
				if (device.getDeviceStatus() != Device.DEVICE_TIMING) {
					if (status[0] != Device.DEVICE_INACTIVE || device.getDeviceStatus() != Device.DEVICE_IDLE) {
						if (status[0] == Device.DEVICE_IDLE && device.getDeviceStatus() == Device.DEVICE_CALIBRATING) {
							status[0] = Device.DEVICE_CALIBRATING;
						}
					} else {
						status[0] = Device.DEVICE_IDLE;
					}
				} else {
					status[0] = Device.DEVICE_TIMING;
					// A stop only holds if no later timing device is started. For example,
					// [stopped, started] ends as start.
					if (device.getTimerStatus() == Device.TIMER_START) {
						status[1] = Device.TIMER_START;
						break;
					} else if (device.getTimerStatus() == Device.TIMER_STOP) {
						status[1] = Device.TIMER_STOP;
					}
				}
			}
			return status;
		}

		public int getDevicesRssiMin() {
			// 1024 is a starting sentinel. Any result still at or above it, such as when devices
			// are not initialised or none is active, becomes 0.
			int rssiMin = 1024;
			if (isDevicesInitialised()) {
				for (Device device : getDevices()) {
					if (device.isActive()) {
						rssiMin = Math.min(rssiMin, device.getRssi().rssiMin);
					}
				}
			}
			if (rssiMin >= 1024) {
				rssiMin = 0;
			}
			return rssiMin;
		}

		public int getDevicesRssiMax() {
			// Starts at 0, so with no initialised or active devices the result is 0, matching the
			// min getter's fallback.
			int rssiMax = 0;
			if (isDevicesInitialised()) {
				for (Device device : getDevices()) {
					if (device.isActive()) {
						rssiMax = Math.max(rssiMax, device.getRssi().rssiMax);
					}
				}
			}
			return rssiMax;
		}

		private boolean isDevicesTiming() {
			for (Device device : getDevices()) {
				if (device.isTiming()) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Listens for device activate/deactivate events
		 * @param event Activate event
		 */
		@Subscribe(threadMode = ThreadMode.MAIN)
		public void onDeviceActivateEvent(DeviceActivateEvent event) {
			// Only queues a frame for the device id; nothing on the Device object is changed here.
			if (event.isActive()) {
				queueRequestMsp(new MspSerialData(event.getDevice().getId(), MspSerialProtocol.MSP_ACTIVATE));
			} else {
				queueRequestMsp(new MspSerialData(event.getDevice().getId(), MspSerialProtocol.MSP_DEACTIVATE));
			}
		}

		/**
		 * Disconnects and destroys the current connection adapter to free up resources
		 */
		private void cleanup() {
			// Disconnect runs only while connected, but onDestroy runs for any existing adapter.
			// The field is then nulled, so getConnectionType reports UNKNOWN.
			if (connection != null) {
				if (isConnected()) {
					connection.disconnect();
				}
				connection.onDestroy();
			}
			connection = null;
		}

		public void connect() {
			if (!isConnected()) {
				connection.connect();
			}
		}

		public void disconnect() {
			if (isConnected()) {
				connection.disconnect();
			}
		}

		private void trackConnection(String connectionType) {
			Answers.getInstance().logCustom(new CustomEvent("Connection").putCustomAttribute("Type", connectionType));
		}

		private void trackFirmware(Version version) {
			Answers.getInstance().logCustom(new CustomEvent("Firmware").putCustomAttribute("Version", version.toString()));
		}

		@Override
		public void onConnect() {
			// Set first so the discovery and version requests queued below pass the connected
			// check when the queue sends them.
			connected = true;
			tts.speak(getString(R.string.connected));
			Timber.i("Connected");

			// Devices from an earlier link are dropped and a fresh parser is bound before any
			// request goes out.
			resetDevices();
			serialProtocol = new MspSerialProtocol();
			serialProtocol.setSerialProtocolDataListener(this);
			application.saveConnectionType(getConnectionType());
			ConnectionEvent ce = new ConnectionEvent(ConnectionEvent.STATE_CONNECTED, getConnectionType());
			if (getConnectionType() == CONNECTION_TYPE_BLUETOOTH) {
				BluetoothConnectionAdapter bca = (BluetoothConnectionAdapter) getConnection();
				application.saveBluetoothDevice(
						bca.getBtDeviceName(),
						bca.getBtMacAddress(),
						bca.getBtDeviceType()
				);
				ce.setBtDevice(bca.getBtDeviceType(), bca.getBtDeviceName(), bca.getBtMacAddress());
			} else if (getConnectionType() == CONNECTION_TYPE_TCP) {
				TcpConnectionAdapter tca = (TcpConnectionAdapter) getConnection();
				ce.setTcp(tca.getHostAddress(), tca.getHostPort());
			}

			// Discover devices through the wildcard id
			MspSerialData multiWiiSerialData = new MspSerialData(MspSerialProtocol.WILDCARD_DEVICE_ID, MspSerialProtocol.MSP_SET_DEVICE_ID);
			multiWiiSerialData.push8(1);
			queueRequestMsp(multiWiiSerialData);

			// Request the firmware version
			queueRequestMsp(new MspSerialData(MspSerialProtocol.MSP_API_VERSION));

			EventBus.getDefault().post(ce);

			// The analytics label tells Bluetooth LE apart from classic Bluetooth by asking the
			// adapter.
			if (getConnectionType() == CONNECTION_TYPE_BLUETOOTH) {
				if (((BluetoothConnectionAdapter) getConnection()).isBluetoothLE()) {
					trackConnection("BTLE");
				} else {
					trackConnection("BT");
				}
			} else if (getConnectionType() == CONNECTION_TYPE_USB) {
				trackConnection("USB");
			} else if (getConnectionType() == CONNECTION_TYPE_TCP) {
				trackConnection("TCP");
			}
		}

		@Override
		public void onConnectFailed() {
			EventBus.getDefault().post(new ConnectionEvent(ConnectionEvent.STATE_CONNECTION_FAILED, getConnectionType()));
		}

		@Override
		public void onDisconnect() {
			// Pending speech is cleared on every call. The spoken notice and the event only happen
			// if the link was up, so a repeated callback stays silent.
			tts.clear();
			if (isConnected()) {
				tts.speak(getString(R.string.disconnected));
				EventBus.getDefault().post(new ConnectionEvent(ConnectionEvent.STATE_DISCONNECTED, getConnectionType()));
				Timber.i("Disconnected");
			}
			// laps are only cleared on USB disconnect
			if (isConnectionUsb()) {
				resetLaps();
			}
			connected = false;
			// Queued requests are dropped and devices forgotten, so the next onConnect starts
			// discovery with an empty queue and list.
			mspRequestQueue.cleanup();
			resetDevices();
		}

		@Override
		public void onReceivedData(byte[] data) {
			// Raw transport bytes go to the parser, which reports decoded frames back through
			// onProcessedData.
			processResponse(data);
		}

		@Override
		public void onProcessedData(SerialData serialData) {
			if (isConnected()) {
				MspSerialData mspSerialData = (MspSerialData) serialData;
				// Any frame for the active request's device and code ends its retries, even an
				// unsupported reply, so the queue moves on to the next request.
				mspRequestQueue.clear(mspSerialData.getDeviceID(), mspSerialData.getCode());
				if (!mspSerialData.isUnsupported()) {
					if (mspSerialData.getCode() == MspSerialProtocol.MSP_SET_DEVICE_ID) {
						// register this communication interface device
						if (mspSerialData.getDirection() == MspSerialProtocol.MESSAGE_OUT) {
							initDevices();
						} else {
							// An incoming SET_DEVICE_ID reply registers its sender. This happens
							// before the block below, so the same frame then finds the device and
							// posts its MspEvent.
							createDevice(mspSerialData.getDeviceID());
						}
					}

					// An outgoing frame is only the end-of-discovery marker; everything else is a
					// device reply and is handled only for a device already in the list.
					if (mspSerialData.getDirection() != MspSerialProtocol.MESSAGE_OUT) {
						Device device = getDeviceById(mspSerialData.getDeviceID());
						if (device != null) {
							switch (mspSerialData.getCode()) {
								case MspSerialProtocol.MSP_STATUS: {
									// Each read consumes the payload in turn, so every case must
									// read its fields in wire order.
									int deviceStatus = mspSerialData.read8();
									int timerStatus = mspSerialData.read8();
									// Old and new values are both passed on before the setters
									// below overwrite them.
									if (device.getDeviceStatus() != deviceStatus || device.getTimerStatus() != timerStatus) {
										processNewStatus(device, device.getDeviceStatus(), deviceStatus, device.getTimerStatus(), timerStatus);
										EventBus.getDefault().post(new StatusEvent(device.getDeviceStatus(), deviceStatus, device.getTimerStatus(), timerStatus));
									}
									device.setDeviceStatus(deviceStatus);
									device.setTimerStatus(timerStatus);
									break;
								}
								case MspSerialProtocol.MSP_API_VERSION: {
									device.setMspProtocolVersion(String.valueOf(mspSerialData.read8()));
									// The first byte is the protocol version; the next two form
									// major.minor, with the patch fixed at 0. For example, bytes 1
									// and 3 give 1.3.0.
									device.setApiVersion(mspSerialData.read8() + "." + mspSerialData.read8() + ".0");
									trackFirmware(device.getApiVersion());
									Timber.i("Device " + device.getId() + " firmware " + device.getApiVersion());
									break;
								}
								case MspSerialProtocol.MSP_RESET: {
									resetLaps();
									if (raceCountdown.isCountingDown()) {
										raceCountdown.cancel();
									}
									break;
								}
								case MspSerialProtocol.MSP_START: {
									// A start that arrives during a running countdown does not
									// restart it.
									if (!raceCountdown.isCountingDown()) {
										speakStart();
									}
									break;
								}
								case MspSerialProtocol.MSP_CHANNEL: {
									device.setSettingChannel(mspSerialData.read16());
									break;
								}
								case MspSerialProtocol.MSP_LAP: {
									// The payload is one 8-bit, one 32-bit and two 16-bit fields,
									// read in that order.
									Lap lap = new Lap(device, mspSerialData.read8(), mspSerialData.read32(), mspSerialData.read16(), mspSerialData.read16());
									// only new laps trigger lap speech
									if (lap.number > 0 && (application.isFullVersion() || lap.number <= 3)) {
										// Without the full version only laps 1 to 3 are kept, so
										// lap 4 is never stored. The contains check depends on Lap
										// equality, which lets the lap returned by every poll be
										// stored and announced only once.
										if (!device.getLaps().contains(lap)) {
											device.getLaps().add(lap);
											processNewLap(device, lap);
											EventBus.getDefault().post(new LapEvent());
										}
									}
									break;
								}
								case MspSerialProtocol.MSP_RSSI: {
									// Read in wire order: current, peak, minimum, maximum; the
									// peak is the device's filtered value.
									int rssi = mspSerialData.read16();
									int rssiPeak = mspSerialData.read16();
									int rssiMin = mspSerialData.read16();
									int rssiMax = mspSerialData.read16();
									// The setter takes min and max before peak, which is a
									// different order from the reads above.
									device.setRssi(rssi, rssiMin, rssiMax, rssiPeak);
									break;
								}
								case MspSerialProtocol.MSP_RSSI_THRESHOLD: {
									device.setSettingRssiThreshold(mspSerialData.read16());
									break;
								}
								case MspSerialProtocol.MSP_LAP_MIN_TIME: {
									device.setSettingMinimumLapTime(mspSerialData.read16());
									break;
								}
								case MspSerialProtocol.MSP_RSSI_FILTER: {
									device.setRssiFilterQ(mspSerialData.read16());
									device.setRssiFilterR(mspSerialData.read16());
									break;
								}
								case MspSerialProtocol.MSP_LAP_MAX: {
									device.setSettingMaximumLaps(mspSerialData.read8());
									break;
								}
								default: {
									break;
								}
							}
							// Posted for every handled frame from a known device, including codes
							// with no case above.
							EventBus.getDefault().post(new MspEvent(mspSerialData.getDeviceID(), mspSerialData.getCode()));
						}
					}
				}
			}
		}

		/**
		 * Clears each device's laps in place and posts one event, even when the list is empty.
		 */
		private void resetLaps() {
			for (Device device : this.devices) {
				device.getLaps().clear();
			}
			EventBus.getDefault().post(new LapEvent());
		}

		private void processNewLap(Device device, Lap lap) {
			speakLap(device, lap);
		}

		private void speakLap(Device device, Lap lap) {
			// Laps of inactive devices are still stored; only the beep and speech are skipped.
			if (device.isActive()) {
				beep.start();
				String pilotName = device.getPilotName();
				// lap.time is split with integer division. For example, 83456 ms gives 0 hours, 1
				// minute, 23 seconds and 456 ms.
				int hours = Math.round(lap.time / (60*60*1000));
				int leftOver = lap.time % (60*60*1000);
				int minutes = Math.round(leftOver / (60*1000));
				leftOver = leftOver % (60*1000);
				int seconds = Math.round(leftOver / 1000);
				leftOver = leftOver % 1000;
				int milliseconds = leftOver;

				String speak = (pilotName != null ? pilotName + ", " : "") + getString(R.string.lap) + " " + lap.number + ", ";
				// A plural s is added for more than one minute, and zero minutes adds nothing.
				if (minutes > 0) { speak = speak + minutes + " " + getString(R.string.lap_time_minute) + (minutes > 1 ? "s" : ""); }
				if (seconds > 0 || milliseconds > 0) {
					speak = speak + getString(R.string.lap_time_seconds_speech, seconds, milliseconds);
				}
				tts.speak(speak);
			}
		}

		private void speakStart() {
			// The interval preference is stored as a string, and a non-numeric value throws
			// NumberFormatException here. A value of -1 selects a random count.
			int count = Integer.valueOf(application.getPreferences().getString(SettingsActivity.SettingsFragment.PREFERENCE_RACE_COUNTDOWN_INTERVAL, getString(R.string.race_countdown_interval_default)));
			String announce = application.getPreferences().getString(SettingsActivity.SettingsFragment.PREFERENCE_RACE_COUNTDOWN_ANNOUNCEMENT, "");
			String type = application.getPreferences().getString(SettingsActivity.SettingsFragment.PREFERENCE_RACE_COUNTDOWN_TYPE, getString(R.string.race_countdown_type_default));
			if (count == -1) { // random countdown
				count = new Random().nextInt(3) + 3; // 3-5 seconds
			}
			// A count of zero or a negative count other than -1 never starts the countdown.
			if (count > 0) {
				raceCountdown.start(count, announce, type);
			}
		}

		@SuppressWarnings("unused")
		private void processNewStatus(Device device, int deviceStatusBefore, int deviceStatusAfter, int timerStatusBefore, int timerStatusAfter) {
		}

		@Override
		public IBinder onBind(Intent intent) {
			return binder;
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			/*
			 Service docs:
			 START_NOT_STICKY - if the system kills the service after onStartCommand(), do not recreate the service
			 START_STICKY - if the system kills the service after onStartCommand(), recreate the service and call onStartCommand(), but do not redeliver the last intent
			 START_REDELIVER_INTENT - if the system kills the service after onStartCommand(), recreate the service and call onStartCommand() with the last intent that was delivered to the service
			 */
			return START_NOT_STICKY;

		}

		@Override
		public void onDestroy() {
			// Unregistered first so no event handler runs while the service is torn down.
			EventBus.getDefault().unregister(this);
			// Stop the loops from running in the background
			handler.removeCallbacks(devicePollTask);
			mspRequestQueue.cleanup();
			handler.removeCallbacks(mspRequestQueue);
			handler.removeCallbacks(raceCountdown);
			// The players are released only after the countdown loop is removed, so no queued tick
			// can start them.
			beep.release();
			raceStartTone.release();
			// Clean up connection adapter
			cleanup();
			super.onDestroy();
		}

		public boolean isConnected() {
			return connected;
		}

		public boolean throttleRequests() {
			// Only a Bluetooth LE link throttles. USB, TCP and classic Bluetooth queue status and
			// RSSI on every 250 ms pass.
			return isConnectionBluetooth() && ((BluetoothConnectionAdapter) getConnection()).isBluetoothLE();
		}

		private void processResponse(byte[] bytes) {
			// Null bytes, and bytes that arrive before the first onConnect, are dropped.
			if (bytes != null && serialProtocol != null) {
				serialProtocol.read(bytes);
			}
		}

		private void requestMsp(int[] mspCodes) {
			if (connected) {
				for (int mspCode : mspCodes) {
					requestMsp(new MspSerialData(mspCode));
				}
			}
		}

		/**
		 * Writes the encoded frame straight to the adapter. The queue runnable calls this once for
		 * each send attempt.
		 */
		private void requestMsp(MspSerialData serialData) {
			if (connected && serialData != null) {
				connection.write(serialProtocol.write(serialData));
			}
		}

		/**
		 * timeout is the delay in milliseconds before the queue's next pass after this request is
		 * sent. A request whose device and code are already queued is discarded.
		 */
		public void queueRequestMsp(MspSerialData mspSerialData, int timeout) {
			mspRequestQueue.add(new MspRequest(mspSerialData, timeout));
		}

		public void queueRequestMsp(MspSerialData mspSerialData) {
			queueRequestMsp(mspSerialData, 100);
		}

		/**
		 * A queued MSP request with its timeout.
		 */
		private class MspRequest {
			private MspSerialData mspSerialData;
			private int timeout;
			/**
			 * Counts sends, not failures. The queue drops the request once this reaches 3, before
			 * a fourth send.
			 */
			private int retries = 0;

			public MspRequest(MspSerialData mspSerialData, int timeout) {
				this.mspSerialData = mspSerialData;
				this.timeout = timeout;
			}

			public int getTimeout() {
				return this.timeout;
			}

			public MspSerialData getMspSerialData() {
				return this.mspSerialData;
			}

			public void incrementRetries() {
				this.retries++;
			}

			public int getRetries() {
				return this.retries;
			}
		}

		/**
		 * Queue of MSP requests, run on the service handler.
		 */
		public class MspRequestQueueRunnable implements Runnable {
			/**
			 * Delay before the next pass when nothing was sent, and also the default per-request
			 * timeout.
			 */
			private static final int TIMEOUT = 100;
			private static final int RETRIES = 3;
			private ConcurrentLinkedQueue<MspRequest> mspRequests = new ConcurrentLinkedQueue<>();
			/**
			 * The request last sent and still awaiting a reply. clear only removes the queue entry
			 * when a reply matches this one.
			 */
			private MspRequest activeMspRequest;

			/**
			 * Duplicates are matched on device id and code only, so a later request with a
			 * different payload for the same pair is discarded while the first is still queued.
			 */
			public void add(MspRequest mspRequest) {
				// skip requests already queued for the same device and code
				boolean requestExists = false;
				for (MspRequest ms : mspRequests) {
					if (ms.getMspSerialData().getDeviceID() == mspRequest.getMspSerialData().getDeviceID() && ms.getMspSerialData().getCode() == mspRequest.getMspSerialData().getCode()) {
						requestExists = true;
						break;
					}
				}
				if (! requestExists) {
					mspRequests.add(mspRequest);
				}
			}

			/**
			 * A reply that does not match the active request is ignored here, so requests behind
			 * the head stay queued until their own turn.
			 */
			public void clear(int deviceID, int mspCode) {
				if (activeMspRequest != null && activeMspRequest.mspSerialData.getDeviceID() == deviceID && activeMspRequest.mspSerialData.getCode() == mspCode) {
					mspRequests.remove(activeMspRequest);
					activeMspRequest = null;
				}
			}

			public void cleanup() {
				mspRequests.clear();
			}

			public int getQueueSize() {
				return mspRequests.size();
			}

			@Override
			public void run() {
				int timeout = TIMEOUT;
				// Only the head is worked on, and requests behind it wait until it is answered or
				// dropped. For example, with no reply and default timeouts, a head is sent at 0,
				// 100 and 200 ms and dropped on the pass at 300 ms.
				MspRequest mspRequest = mspRequests.peek();
				if (mspRequest != null) {
					if (mspRequest.getRetries() >= RETRIES) {
						// a head sent RETRIES times without a response is dropped
						mspRequests.remove(mspRequest);
						activeMspRequest = null;
					} else {
						// the head stays queued until its response clears it
						activeMspRequest = mspRequest;
						mspRequest.incrementRetries();
						PidFlightLapService.this.requestMsp(mspRequest.getMspSerialData());
						timeout = mspRequest.getTimeout();
					}
				}
				// The next pass waits for the head's own timeout, or 100 ms when the queue is
				// empty or a head was dropped, so one slow request sets the pace for everything
				// behind it.
				handler.postDelayed(this, timeout);
			}
		}

		/**
		 * Handles the race start countdown
		 */
		public class RaceCountdownRunnable implements Runnable {
			private boolean countdown = false;
			private int count = 0;
			private boolean speech = false;
			private boolean tone = false;
			private boolean announcement = false;
			/**
			 * Delay between countdown passes, so each count takes one second.
			 */
			private int tick = 1000; // milliseconds

			@Override
			public void run() {
				// When countdown is false the pass returns without reposting, which ends the loop
				// until start runs it again.
				if (countdown) {
					if (announcement) {
						// Ticks are skipped while the announcement is still being spoken, so
						// counting begins on the first tick after speech ends.
						if (!tts.isSpeaking()) {
							announcement = false;
						}
					} else {
						// With count 3 and speech, ticks say 3, 2 and 1, and the start tone plays
						// one tick later. cancel then clears the flag, so the pass posted after
						// the tone returns without reposting.
						if (count == 0) {
							raceStartTone.start();
							this.cancel();
						} else {
							if (speech) {
								tts.speak(String.valueOf(count));
							} else if (tone) {
								beep.start();
							}
							count--;
						}
					}
					handler.postDelayed(this, tick);
				}
			}

			public void start(int count, String announce, String type) {
				this.count = count;
				this.speech = type.equals("speech");
				this.tone = type.equals("tone");
				// Pending speech is cleared before the announcement is queued.
				tts.clear();
				if (! announce.isEmpty()) {
					this.announcement = true;
					tts.speak(announce);
				}
				countdown = true;
				// a run still posted by an ended or cancelled countdown would join this one
				handler.removeCallbacks(this);
				// Runs the first tick at once rather than after a delay.
				this.run();
			}

			public void cancel() {
				// Only flags are reset here. A run that is already posted still executes once,
				// sees countdown false and stops.
				count = 0;
				speech = false;
				tone = false;
				announcement = false;
				countdown = false;
			}

			public boolean isCountingDown() {
				return countdown;
			}

		}

		/**
		 * Returned by onBind so bound clients can reach this service instance directly through
		 * getService.
		 */
		public class PidFlightLapServiceBinder extends Binder {
			public PidFlightLapService getService() {
				return PidFlightLapService.this;
			}
		}
}
