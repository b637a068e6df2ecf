package com.evvalia.tmapp;

public final class R {

    public static final class anim {
        public static final int progress_indeterminate_material = 0x7f010020;
        public static final int progress_indeterminate_rotation_material = 0x7f010021;
        public static final int trim_end_interpolator = 0x7f010022;
        public static final int trim_start_interpolator = 0x7f010023;

        private anim() {
        }
    }

    public static final class color {
        public static final int background_color = 0x7f05001d;
        public static final int black = 0x7f050022;
        public static final int blue = 0x7f050023;
        public static final int home_item_text_color = 0x7f050061;
        public static final int ic_launcher_background = 0x7f050062;
        public static final int style = 0x7f0500ca;
        public static final int text_black = 0x7f0500d3;
        public static final int text_white = 0x7f0500d4;
        public static final int white = 0x7f0500d7;

        private color() {
        }
    }

    public static final class drawable {
        public static final int add_black = 0x7f070056;
        public static final int add_sel = 0x7f070057;
        public static final int add_white = 0x7f070058;
        public static final int am = 0x7f070059;
        public static final int am_black = 0x7f07005a;
        public static final int api_black = 0x7f07005b;
        public static final int api_white = 0x7f07005c;
        public static final int arrow_left_black = 0x7f07005d;
        public static final int arrow_left_white = 0x7f07005e;
        public static final int arrow_right_black = 0x7f07005f;
        public static final int arrow_right_white = 0x7f070060;
        public static final int audio_file_black = 0x7f070061;
        public static final int audio_file_sel = 0x7f070062;
        public static final int audio_file_white = 0x7f070063;
        public static final int auth_bg = 0x7f070064;
        public static final int auth_edittext_bg = 0x7f070065;
        public static final int background = 0x7f070068;
        public static final int bell_black = 0x7f070069;
        public static final int bell_white = 0x7f07006a;
        public static final int call_end = 0x7f070073;
        public static final int call_gray = 0x7f070074;
        public static final int call_red = 0x7f070075;
        public static final int call_style = 0x7f070076;
        public static final int call_white = 0x7f070077;
        public static final int capture_sel = 0x7f070078;
        public static final int check_black = 0x7f070079;
        public static final int checked_black = 0x7f07007a;
        public static final int d26v = 0x7f07007b;
        public static final int d26v_play_sel = 0x7f07007c;
        public static final int delete_black = 0x7f07007d;
        public static final int device_call_sel = 0x7f070083;
        public static final int device_check_sel = 0x7f070084;
        public static final int edit_black = 0x7f070085;
        public static final int edit_style = 0x7f070086;
        public static final int edit_white = 0x7f070087;
        public static final int fullscreen_white = 0x7f070088;
        public static final int group_play_sel = 0x7f070089;
        public static final int hear_black = 0x7f07008a;
        public static final int hear_black_sel = 0x7f07008b;
        public static final int hear_red = 0x7f07008c;
        public static final int hear_style = 0x7f07008d;
        public static final int hear_white = 0x7f07008e;
        public static final int hear_white_sel = 0x7f07008f;
        public static final int home_device_sel = 0x7f070090;
        public static final int home_grid_black = 0x7f070091;
        public static final int home_grid_style = 0x7f070092;
        public static final int home_grid_white = 0x7f070093;
        public static final int home_local_black = 0x7f070094;
        public static final int home_local_sel = 0x7f070095;
        public static final int home_local_style = 0x7f070096;
        public static final int http_black = 0x7f070097;
        public static final int http_white = 0x7f070098;
        public static final int ic_launcher_background = 0x7f07009b;
        public static final int ic_launcher_foreground = 0x7f07009c;
        public static final int icon = 0x7f0700a1;
        public static final int icon_dev1 = 0x7f0700a2;
        public static final int icon_dev2 = 0x7f0700a3;
        public static final int icon_dev3 = 0x7f0700a4;
        public static final int icon_dev4 = 0x7f0700a5;
        public static final int icon_style_dev1 = 0x7f0700a6;
        public static final int icon_style_dev2 = 0x7f0700a7;
        public static final int icon_style_dev3 = 0x7f0700a8;
        public static final int icon_style_dev4 = 0x7f0700a9;
        public static final int io_style = 0x7f0700aa;
        public static final int light_border = 0x7f0700ab;
        public static final int list_black = 0x7f0700ac;
        public static final int list_sel = 0x7f0700ad;
        public static final int list_white = 0x7f0700ae;
        public static final int login_button_bg = 0x7f0700af;
        public static final int login_edittext_bg = 0x7f0700b0;
        public static final int loop_list_black = 0x7f0700b1;
        public static final int loop_single_black = 0x7f0700b2;
        public static final int microphone = 0x7f0700bd;
        public static final int microphone_black = 0x7f0700be;
        public static final int microphone_mutex = 0x7f0700bf;
        public static final int microphone_red = 0x7f0700c0;
        public static final int microphone_white = 0x7f0700c1;
        public static final int multicast_black = 0x7f0700cc;
        public static final int multicast_gray = 0x7f0700cd;
        public static final int multicast_style = 0x7f0700ce;
        public static final int music_black = 0x7f0700cf;
        public static final int music_white = 0x7f0700d0;
        public static final int nature = 0x7f0700d1;
        public static final int open_door = 0x7f0700df;
        public static final int palite = 0x7f0700e0;
        public static final int palite_devices_bg = 0x7f0700e1;
        public static final int palite_devices_input = 0x7f0700e2;
        public static final int palite_group_bg = 0x7f0700e3;
        public static final int palite_playlist_bg = 0x7f0700e4;
        public static final int papro = 0x7f0700e5;
        public static final int papro_device_calling_bg = 0x7f0700e6;
        public static final int papro_device_offline_bg = 0x7f0700e7;
        public static final int papro_device_online_bg = 0x7f0700e8;
        public static final int papro_devices_input = 0x7f0700e9;
        public static final int papro_input_bg = 0x7f0700ea;
        public static final int papro_login_bg = 0x7f0700eb;
        public static final int papro_media_bg = 0x7f0700ec;
        public static final int papro_playlist_bg = 0x7f0700ed;
        public static final int papro_session_bg = 0x7f0700ee;
        public static final int pause_circled = 0x7f0700ef;
        public static final int pause_style = 0x7f0700f0;
        public static final int play_black = 0x7f0700f1;
        public static final int play_circled = 0x7f0700f2;
        public static final int play_next_black = 0x7f0700f3;
        public static final int play_prev_black = 0x7f0700f4;
        public static final int play_style = 0x7f0700f5;
        public static final int play_style_sel = 0x7f0700f6;
        public static final int pray_black = 0x7f0700f7;
        public static final int pray_white = 0x7f0700f8;
        public static final int progress_loading = 0x7f0700f9;
        public static final int qrcode_style = 0x7f0700fa;
        public static final int qrcode_white = 0x7f0700fb;
        public static final int rdalertdialog_bg = 0x7f0700fc;
        public static final int refresh_black = 0x7f0700fd;
        public static final int refresh_sel = 0x7f0700fe;
        public static final int refresh_white = 0x7f0700ff;
        public static final int render_sel = 0x7f070100;
        public static final int rtp_icon_sel = 0x7f070101;
        public static final int rtp_speak_sel = 0x7f070102;
        public static final int rtp_talk_sel = 0x7f070103;
        public static final int rtp_textview_bg = 0x7f070104;
        public static final int scan_button_bg = 0x7f070105;
        public static final int scan_wave = 0x7f070106;
        public static final int scan_wave_white = 0x7f070107;
        public static final int schedule_black = 0x7f070108;
        public static final int schedule_gray = 0x7f070109;
        public static final int schedule_icon_sel = 0x7f07010a;
        public static final int schedule_style = 0x7f07010b;
        public static final int schedule_white = 0x7f07010c;
        public static final int search_black = 0x7f07010d;
        public static final int search_device_bg = 0x7f07010e;
        public static final int search_white = 0x7f07010f;
        public static final int seq_list_black = 0x7f070110;
        public static final int settings_black = 0x7f070111;
        public static final int settings_white = 0x7f070112;
        public static final int sip_black = 0x7f070113;
        public static final int sip_style = 0x7f070114;
        public static final int sip_trunk_gray = 0x7f070115;
        public static final int sip_white = 0x7f070116;
        public static final int siptrunk_icon_sel = 0x7f070117;
        public static final int speak_black = 0x7f070118;
        public static final int speak_black_sel = 0x7f070119;
        public static final int speak_red = 0x7f07011a;
        public static final int speak_style = 0x7f07011b;
        public static final int speak_white = 0x7f07011c;
        public static final int speak_white_sel = 0x7f07011d;
        public static final int speaker = 0x7f07011e;
        public static final int speaker_black = 0x7f07011f;
        public static final int speaker_mutex = 0x7f070120;
        public static final int speaker_red = 0x7f070121;
        public static final int speaker_white = 0x7f070122;
        public static final int statusbar = 0x7f070123;
        public static final int stop_black = 0x7f070124;
        public static final int stream_black = 0x7f070125;
        public static final int stream_white = 0x7f070126;
        public static final int style_button_bg = 0x7f070127;
        public static final int text_black = 0x7f070129;
        public static final int text_black_border = 0x7f07012a;
        public static final int titlebar_color = 0x7f07012b;
        public static final int tm_device_bg = 0x7f07012c;
        public static final int top_bg = 0x7f07012f;
        public static final int vector_drawable_progress_bar = 0x7f070130;
        public static final int volume_high = 0x7f070131;
        public static final int volume_low = 0x7f070132;
        public static final int volume_mute = 0x7f070133;

        private drawable() {
        }
    }

    public static final class id {
        public static final int add_device_imageview = 0x7f080045;
        public static final int add_device_layout = 0x7f080046;
        public static final int address_edittext = 0x7f080047;
        public static final int address_textview = 0x7f080048;
        public static final int arrow_imageview = 0x7f080050;
        public static final int back_imageview = 0x7f080057;
        public static final int back_layout = 0x7f080058;
        public static final int back_textview = 0x7f080059;
        public static final int bg_imageview = 0x7f08005e;
        public static final int bottom_layout = 0x7f080061;
        public static final int button_layout = 0x7f080064;
        public static final int call_imageveiw = 0x7f080066;
        public static final int cancel_textview = 0x7f080069;
        public static final int capture_audioview_layout = 0x7f08006a;
        public static final int capture_audioview_textview = 0x7f08006b;
        public static final int capture_imageview = 0x7f08006c;
        public static final int capture_layout = 0x7f08006d;
        public static final int capture_progress_view = 0x7f08006e;
        public static final int capture_waveform_view = 0x7f08006f;
        public static final int center_guideline = 0x7f080072;
        public static final int codec_textview = 0x7f080084;
        public static final int codec_value_textview = 0x7f080085;
        public static final int conference_edittext = 0x7f080087;
        public static final int conference_textview = 0x7f080088;
        public static final int content_layout = 0x7f08008d;
        public static final int current_textview = 0x7f080092;
        public static final int current_time_key_textview = 0x7f080093;
        public static final int current_time_value_textview = 0x7f080094;
        public static final int data_textview = 0x7f080098;
        public static final int devices_layout = 0x7f0800a5;
        public static final int devices_textview = 0x7f0800a6;
        public static final int devices_view = 0x7f0800a7;
        public static final int divider = 0x7f0800af;
        public static final int duration_textview = 0x7f0800b7;
        public static final int edittext = 0x7f0800bc;
        public static final int enable_switch = 0x7f0800be;
        public static final int fft_view = 0x7f0800c8;
        public static final int first_layout = 0x7f0800cd;
        public static final int full_button = 0x7f0800d6;
        public static final int hear_imageview = 0x7f0800e1;
        public static final int hear_layout = 0x7f0800e2;
        public static final int home_device_view = 0x7f0800e6;
        public static final int imageview = 0x7f0800ee;
        public static final int imageview_layout = 0x7f0800ef;
        public static final int input_imageview = 0x7f0800f1;
        public static final int input_layout = 0x7f0800f2;
        public static final int input_textview = 0x7f0800f3;
        public static final int inputs_view = 0x7f0800f4;
        public static final int layout = 0x7f0800fc;
        public static final int left_layout = 0x7f0800ff;
        public static final int listen_imageview = 0x7f080105;
        public static final int listen_layout = 0x7f080106;
        public static final int loading_view = 0x7f080107;
        public static final int login_gridlayout = 0x7f080108;
        public static final int login_layout = 0x7f080109;
        public static final int login_textview = 0x7f08010a;
        public static final int media_recyclerview = 0x7f080120;
        public static final int message_textview = 0x7f080122;
        public static final int microphone_volume_slider = 0x7f080123;
        public static final int microphone_volume_textview = 0x7f080124;
        public static final int mode_imageview = 0x7f080127;
        public static final int mode_textview = 0x7f080128;
        public static final int mode_value_textview = 0x7f080129;
        public static final int mute_button = 0x7f080149;
        public static final int mute_textview = 0x7f08014a;
        public static final int name_edittext = 0x7f08014b;
        public static final int name_textview = 0x7f08014c;
        public static final int next_imageview = 0x7f080153;
        public static final int no_devices_layout = 0x7f080155;
        public static final int no_textview = 0x7f080156;
        public static final int ntp_interval_edittext = 0x7f08015c;
        public static final int ntp_interval_textview = 0x7f08015d;
        public static final int ntp_interval_unit_textview = 0x7f08015e;
        public static final int ntp_server_edittext = 0x7f08015f;
        public static final int ntp_server_textview = 0x7f080160;
        public static final int number_textview = 0x7f080161;
        public static final int ok_textview = 0x7f080163;
        public static final int online_imageview = 0x7f080165;
        public static final int open_door_button = 0x7f080166;
        public static final int open_door_textview = 0x7f080167;
        public static final int output_switch = 0x7f080169;
        public static final int output_textview = 0x7f08016a;
        public static final int password_edittext = 0x7f080172;
        public static final int password_textview = 0x7f080173;
        public static final int play_button = 0x7f08017a;
        public static final int play_duration_textview = 0x7f08017b;
        public static final int play_imageview = 0x7f08017c;
        public static final int play_seekbar = 0x7f08017d;
        public static final int playlist_view = 0x7f08017e;
        public static final int playlists_view = 0x7f08017f;
        public static final int prev_imageview = 0x7f080182;
        public static final int preview_layout = 0x7f080183;
        public static final int preview_textureview = 0x7f080184;
        public static final int progressbar = 0x7f080187;
        public static final int qrcode_imageview = 0x7f080188;
        public static final int qrcode_layout = 0x7f080189;
        public static final int qrcode_textview = 0x7f08018a;
        public static final int recyclerview = 0x7f08018e;
        public static final int relay_switch = 0x7f08018f;
        public static final int relay_textview = 0x7f080190;
        public static final int reload_layout = 0x7f080191;
        public static final int render_audioview_layout = 0x7f080192;
        public static final int render_audioview_textview = 0x7f080193;
        public static final int render_imageview = 0x7f080194;
        public static final int render_layout = 0x7f080195;
        public static final int render_progress_view = 0x7f080196;
        public static final int render_waveform_view = 0x7f080197;
        public static final int research_layout = 0x7f080198;
        public static final int rtp_imageview = 0x7f0801a0;
        public static final int save_button = 0x7f0801a1;
        public static final int scan_layout = 0x7f0801a6;
        public static final int schedule_imageview = 0x7f0801a7;
        public static final int settings_imageview = 0x7f0801bb;
        public static final int siptrunk_imageview = 0x7f0801c1;
        public static final int source_audio_layout = 0x7f0801c8;
        public static final int source_audio_name_textview = 0x7f0801c9;
        public static final int source_imageview = 0x7f0801ca;
        public static final int source_layout = 0x7f0801cb;
        public static final int source_playlist_layout = 0x7f0801cc;
        public static final int source_playlist_view = 0x7f0801cd;
        public static final int source_stream_layout = 0x7f0801ce;
        public static final int source_stream_url_edittext = 0x7f0801cf;
        public static final int source_textview = 0x7f0801d0;
        public static final int source_value_textview = 0x7f0801d1;
        public static final int speak_imageview = 0x7f0801d3;
        public static final int speak_layout = 0x7f0801d4;
        public static final int speaker_volume_slider = 0x7f0801d5;
        public static final int speaker_volume_textview = 0x7f0801d6;
        public static final int start_imageview = 0x7f0801e5;
        public static final int start_layout = 0x7f0801e6;
        public static final int start_switch = 0x7f0801e7;
        public static final int start_type_imageview = 0x7f0801e8;
        public static final int status_imageview = 0x7f0801ec;
        public static final int status_layout = 0x7f0801ed;
        public static final int status_textview = 0x7f0801ee;
        public static final int stop_imageview = 0x7f0801f0;
        public static final int talk_imageview = 0x7f080202;
        public static final int talk_layout = 0x7f080203;
        public static final int terminate_imageview = 0x7f080204;
        public static final int terminate_layout = 0x7f080205;
        public static final int textureview = 0x7f08021a;
        public static final int textview = 0x7f08021b;
        public static final int textview_layout = 0x7f08021c;
        public static final int timezone_textview = 0x7f08021e;
        public static final int timezone_value_textview = 0x7f08021f;
        public static final int title_layout = 0x7f080222;
        public static final int title_textview = 0x7f080224;
        public static final int top_bg_layout = 0x7f080228;
        public static final int top_layout = 0x7f080229;
        public static final int type_imageview = 0x7f080233;
        public static final int username_edittext = 0x7f080239;
        public static final int username_textview = 0x7f08023a;
        public static final int value_textview = 0x7f08023b;
        public static final int viewpage = 0x7f080240;
        public static final int volume_imageview = 0x7f080243;
        public static final int volume_seekbar = 0x7f080244;
        public static final int volume_slider = 0x7f080245;
        public static final int volume_textview = 0x7f080246;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_add_device = 0x7f0b001c;
        public static final int activity_am_login = 0x7f0b001d;
        public static final int activity_am_rtp = 0x7f0b001e;
        public static final int activity_am_rtp_info = 0x7f0b001f;
        public static final int activity_d26v_datetime = 0x7f0b0020;
        public static final int activity_d26v_login = 0x7f0b0021;
        public static final int activity_d26v_preview = 0x7f0b0022;
        public static final int activity_d26v_relay_output = 0x7f0b0023;
        public static final int activity_d26v_rtp = 0x7f0b0024;
        public static final int activity_d26v_settings = 0x7f0b0025;
        public static final int activity_d26v_sip = 0x7f0b0026;
        public static final int activity_d26v_volume = 0x7f0b0027;
        public static final int activity_home = 0x7f0b0028;
        public static final int activity_main = 0x7f0b0029;
        public static final int activity_palite_group = 0x7f0b002a;
        public static final int activity_palite_group_info = 0x7f0b002b;
        public static final int activity_palite_login = 0x7f0b002c;
        public static final int activity_papro_login = 0x7f0b002d;
        public static final int activity_papro_session = 0x7f0b002e;
        public static final int activity_papro_session_info = 0x7f0b002f;
        public static final int activity_papro_two_way_audio = 0x7f0b0030;
        public static final int activity_test = 0x7f0b0031;
        public static final int dialog_device_auth = 0x7f0b0042;
        public static final int dialog_rdalert = 0x7f0b0043;
        public static final int dialog_rdinput = 0x7f0b0044;
        public static final int vh_am_rtp = 0x7f0b0092;
        public static final int vh_d26v_settings = 0x7f0b0093;
        public static final int vh_palite_device = 0x7f0b0094;
        public static final int vh_palite_group = 0x7f0b0095;
        public static final int vh_palite_media = 0x7f0b0096;
        public static final int vh_papro_device = 0x7f0b0097;
        public static final int vh_papro_input_single = 0x7f0b0098;
        public static final int vh_papro_media = 0x7f0b0099;
        public static final int vh_papro_playlist = 0x7f0b009a;
        public static final int vh_papro_session = 0x7f0b009b;
        public static final int vh_rdalert = 0x7f0b009c;
        public static final int vh_tm_device = 0x7f0b009d;
        public static final int vh_tm_device_title = 0x7f0b009e;
        public static final int vh_tm_search_device = 0x7f0b009f;
        public static final int view_back_layout = 0x7f0b00a0;
        public static final int view_home_device = 0x7f0b00a1;
        public static final int view_home_device_pop = 0x7f0b00a2;
        public static final int view_home_local = 0x7f0b00a3;
        public static final int view_loading = 0x7f0b00a4;
        public static final int view_palite_devices = 0x7f0b00a5;
        public static final int view_palite_playlist = 0x7f0b00a6;
        public static final int view_papro_devices = 0x7f0b00a7;
        public static final int view_papro_input = 0x7f0b00a8;
        public static final int view_papro_inputs = 0x7f0b00a9;
        public static final int view_papro_playlist = 0x7f0b00aa;
        public static final int view_papro_playlist_single = 0x7f0b00ab;
        public static final int view_papro_playlists = 0x7f0b00ac;
        public static final int view_text_spinner = 0x7f0b00ad;
        public static final int view_volume_slider_horizontal = 0x7f0b00ae;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f0c0000;
        public static final int ic_launcher_foreground = 0x7f0c0001;
        public static final int ic_launcher_round = 0x7f0c0002;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int add_device = 0x7f0f001b;
        public static final int all_devices = 0x7f0f001c;
        public static final int all_rtp = 0x7f0f001d;
        public static final int all_sessions = 0x7f0f001e;
        public static final int all_zones = 0x7f0f001f;
        public static final int app_name = 0x7f0f0020;
        public static final int audio_source = 0x7f0f0022;
        public static final int back = 0x7f0f0023;
        public static final int bell_ringing = 0x7f0f0024;
        public static final int call = 0x7f0f0027;
        public static final int call_device_failure_please_try_again_later = 0x7f0f0028;
        public static final int cancel = 0x7f0f0029;
        public static final int codec = 0x7f0f002f;
        public static final int conference = 0x7f0f0030;
        public static final int connect = 0x7f0f0031;
        public static final int connect_failure = 0x7f0f0032;
        public static final int datetime = 0x7f0f0033;
        public static final int delete = 0x7f0f0034;
        public static final int delete_all_device = 0x7f0f0035;
        public static final int device = 0x7f0f0036;
        public static final int device_code = 0x7f0f0037;
        public static final int device_id = 0x7f0f0038;
        public static final int device_time = 0x7f0f0039;
        public static final int device_type = 0x7f0f003a;
        public static final int devices = 0x7f0f003b;
        public static final int do_you_want_to_call_device = 0x7f0f003c;
        public static final int do_you_want_to_delete_all_devices = 0x7f0f003d;
        public static final int do_you_want_to_delete_device = 0x7f0f003e;
        public static final int edit = 0x7f0f003f;
        public static final int edit_name = 0x7f0f0040;
        public static final int information = 0x7f0f0047;
        public static final int input = 0x7f0f0048;
        public static final int input_type = 0x7f0f0049;
        public static final int invalid_device_code = 0x7f0f004a;
        public static final int ip_address = 0x7f0f004b;
        public static final int live_radio = 0x7f0f004d;
        public static final int local = 0x7f0f004e;
        public static final int login = 0x7f0f004f;
        public static final int login_failure = 0x7f0f0050;
        public static final int manual = 0x7f0f0051;
        public static final int manual_add = 0x7f0f0052;
        public static final int microphone = 0x7f0f0067;
        public static final int minutes = 0x7f0f0068;
        public static final int mode = 0x7f0f0069;
        public static final int mute = 0x7f0f008d;
        public static final int name = 0x7f0f008e;
        public static final int no_device_found = 0x7f0f008f;
        public static final int ntp_interval = 0x7f0f0090;
        public static final int ntp_server = 0x7f0f0091;
        public static final int ok = 0x7f0f0092;
        public static final int open_door = 0x7f0f0093;
        public static final int output = 0x7f0f0094;
        public static final int password = 0x7f0f0095;
        public static final int phone_time = 0x7f0f009b;
        public static final int playlist = 0x7f0f009c;
        public static final int please_input_device_code = 0x7f0f009d;
        public static final int please_input_device_ip_address = 0x7f0f009e;
        public static final int please_input_device_name = 0x7f0f009f;
        public static final int please_input_password = 0x7f0f00a0;
        public static final int please_input_username = 0x7f0f00a1;
        public static final int please_scan_the_qrcode = 0x7f0f00a2;
        public static final int please_select_date_time_mode = 0x7f0f00a3;
        public static final int please_select_device_type = 0x7f0f00a4;
        public static final int please_select_time_zone = 0x7f0f00a5;
        public static final int relay = 0x7f0f00a6;
        public static final int relay_output = 0x7f0f00a7;
        public static final int reload = 0x7f0f00a8;
        public static final int research = 0x7f0f00a9;
        public static final int rtp = 0x7f0f00aa;
        public static final int rtp_address = 0x7f0f00ab;
        public static final int rtp_info = 0x7f0f00ac;
        public static final int save = 0x7f0f00ad;
        public static final int scan = 0x7f0f00ae;
        public static final int scan_add = 0x7f0f00af;
        public static final int searching_devices = 0x7f0f00b1;
        public static final int session_info = 0x7f0f00b2;
        public static final int settings = 0x7f0f00b3;
        public static final int sip = 0x7f0f00b4;
        public static final int speaker = 0x7f0f00b5;
        public static final int status = 0x7f0f00b6;
        public static final int talk = 0x7f0f00b8;
        public static final int timezone = 0x7f0f00b9;
        public static final int username = 0x7f0f00ba;
        public static final int username_or_password_error = 0x7f0f00bb;
        public static final int version = 0x7f0f00bc;
        public static final int volume = 0x7f0f00bd;
        public static final int zone_info = 0x7f0f00be;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_TMAPP = 0x7f1001d7;

        private style() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 0x7f120000;
        public static final int data_extraction_rules = 0x7f120001;

        private xml() {
        }
    }

    private R() {
    }
}
