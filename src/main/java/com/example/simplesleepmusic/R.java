package com.example.simplesleepmusic;

public final class R {
	private R() {
	}

	public static final class color {
		private color() {
		}
		public static int bg_card = 0x7f010000;
		public static int bg_screen = 0x7f010001;
		public static int border_card = 0x7f010002;
		public static int btn_exit = 0x7f010003;
		public static int btn_exit_pressed = 0x7f010004;
		public static int btn_pause = 0x7f010005;
		public static int btn_pause_pressed = 0x7f010006;
		public static int btn_play = 0x7f010007;
		public static int btn_play_pressed = 0x7f010008;
		public static int btn_volume = 0x7f010009;
		public static int btn_volume_pressed = 0x7f01000a;
		public static int ic_launcher_bg = 0x7f01000b;
		public static int seekbar_progress = 0x7f01000c;
		public static int seekbar_thumb = 0x7f01000d;
		public static int seekbar_thumb_stroke = 0x7f01000e;
		public static int seekbar_track = 0x7f01000f;
		public static int text_error = 0x7f010010;
		public static int text_primary = 0x7f010011;
		public static int text_secondary = 0x7f010012;
	}

	public static final class drawable {
		private drawable() {
		}
		public static int bg_button_exit = 0x7f020000;
		public static int bg_button_pause = 0x7f020001;
		public static int bg_button_play = 0x7f020002;
		public static int bg_button_volume = 0x7f020003;
		public static int bg_card = 0x7f020004;
		public static int ic_launcher_background = 0x7f020005;
		public static int ic_launcher_foreground = 0x7f020006;
		public static int ic_notification_music = 0x7f020007;
		public static int seekbar_progress = 0x7f020008;
		public static int seekbar_thumb = 0x7f020009;
	}

	public static final class id {
		private id() {
		}
		public static int btnExit = 0x7f030000;
		public static int btnPlayPause = 0x7f030001;
		public static int btnVolumeDown = 0x7f030002;
		public static int btnVolumeUp = 0x7f030003;
		public static int contentContainer = 0x7f030004;
		public static int rootScrollView = 0x7f030005;
		public static int seekBarVolume = 0x7f030006;
		public static int textAppTitle = 0x7f030007;
		public static int textError = 0x7f030008;
		public static int textStatus = 0x7f030009;
		public static int textVolume = 0x7f03000a;
	}

	public static final class layout {
		private layout() {
		}
		public static int activity_main = 0x7f040000;
	}

	public static final class mipmap {
		private mipmap() {
		}
		public static int ic_launcher = 0x7f050000;
		public static int ic_launcher_round = 0x7f050001;
	}

	public static final class string {
		private string() {
		}
		public static int app_name = 0x7f060000;
		public static int btn_exit = 0x7f060001;
		public static int btn_pause = 0x7f060002;
		public static int btn_play = 0x7f060003;
		public static int btn_volume_down = 0x7f060004;
		public static int btn_volume_up = 0x7f060005;
		public static int desc_volume_down = 0x7f060006;
		public static int desc_volume_up = 0x7f060007;
		public static int error_load_audio = 0x7f060008;
		public static int error_playback = 0x7f060009;
		public static int label_volume_format = 0x7f06000a;
		public static int notification_channel_name = 0x7f06000b;
		public static int notification_text = 0x7f06000c;
		public static int notification_title = 0x7f06000d;
		public static int status_error = 0x7f06000e;
		public static int status_paused = 0x7f06000f;
		public static int status_playing = 0x7f060010;
		public static int status_stopped = 0x7f060011;
	}

	public static final class style {
		private style() {
		}
		public static int Theme_SimpleSleepMusic = 0x7f070000;
	}

	public static final class xml {
		private xml() {
		}
		public static int backup_rules = 0x7f080000;
		public static int data_extraction_rules = 0x7f080001;
	}
}
