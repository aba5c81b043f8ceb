package net.renvezo.homepodbridge;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int icon_background = 2131034207;

    public static int mode_background = 2131034993;

    public static int mode_stroke = 2131034994;

    public static int mode_text = 2131034995;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_check = 2131165325;

    public static int ic_launcher_foreground = 2131165331;

    public static int ic_launcher_monochrome = 2131165332;

    public static int ic_search = 2131165341;

    public static int ic_speaker = 2131165343;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;
  }

  public static final class string {
    private string() {}

    public static int acoustic_description = 2131689499;

    public static int acoustic_paired_description = 2131689500;

    public static int acoustic_paired_title = 2131689501;

    public static int acoustic_title = 2131689502;

    public static int adaptive_buffer = 2131689503;

    public static int adaptive_buffer_description = 2131689504;

    public static int app_name = 2131689506;

    public static int apply_settings = 2131689508;

    public static int buffer_amount = 2131689520;

    public static int buffer_description = 2131689521;

    public static int buffer_profile_fixed = 2131689522;

    public static int buffer_settings = 2131689523;

    public static int buffer_use_custom = 2131689524;

    public static int capture_backend_active = 2131689532;

    public static int capture_backend_checking = 2131689533;

    public static int capture_backend_fallback = 2131689534;

    public static int capture_backend_period = 2131689535;

    public static int capture_backend_short = 2131689536;

    public static int capture_backend_standard = 2131689537;

    public static int capture_backend_test = 2131689538;

    public static int capture_block = 2131689539;

    public static int capture_block_fixed = 2131689540;

    public static int capture_failed = 2131689541;

    public static int capture_fast_fallback = 2131689542;

    public static int capture_fast_requested = 2131689543;

    public static int capture_mode = 2131689544;

    public static int capture_standard = 2131689545;

    public static int channel = 2131689546;

    public static int channel_description = 2131689547;

    public static int compressed_audio = 2131689552;

    public static int compressed_audio_description = 2131689553;

    public static int connecting = 2131689554;

    public static int connection_failed = 2131689555;

    public static int dedicated_capture = 2131689556;

    public static int dedicated_capture_description = 2131689557;

    public static int device_buffer = 2131689558;

    public static int device_buffer_active = 2131689559;

    public static int device_buffer_checking = 2131689560;

    public static int device_buffer_dedicated_target = 2131689561;

    public static int device_buffer_description = 2131689562;

    public static int device_buffer_fast_capture = 2131689563;

    public static int device_buffer_faster = 2131689564;

    public static int device_buffer_faster_description = 2131689565;

    public static int device_buffer_hal_test = 2131689566;

    public static int device_buffer_off = 2131689567;

    public static int device_buffer_recovering = 2131689568;

    public static int device_buffer_standard = 2131689569;

    public static int diagnostics_capture = 2131689570;

    public static int diagnostics_command_running = 2131689571;

    public static int diagnostics_connecting = 2131689572;

    public static int diagnostics_connection = 2131689573;

    public static int diagnostics_hal_capture = 2131689574;

    public static int diagnostics_hal_capture_live = 2131689575;

    public static int diagnostics_hal_idle = 2131689576;

    public static int diagnostics_handoff = 2131689577;

    public static int diagnostics_idle = 2131689578;

    public static int diagnostics_intro = 2131689579;

    public static int diagnostics_ms = 2131689580;

    public static int diagnostics_network = 2131689581;

    public static int diagnostics_network_tx = 2131689582;

    public static int diagnostics_pipe = 2131689583;

    public static int diagnostics_sender = 2131689584;

    public static int diagnostics_unknown = 2131689585;

    public static int diagnostics_unmeasured = 2131689586;

    public static int diagnostics_waiting = 2131689587;

    public static int enable = 2131689588;

    public static int explanation = 2131689591;

    public static int high_quality_description = 2131689596;

    public static int high_quality_mode = 2131689597;

    public static int idle = 2131689599;

    public static int intro = 2131689600;

    public static int latency_active = 2131689602;

    public static int latency_fallback = 2131689603;

    public static int latency_ms = 2131689604;

    public static int latency_unknown = 2131689605;

    public static int licenses = 2131689606;

    public static int low_latency_description = 2131689607;

    public static int low_latency_mode = 2131689608;

    public static int manual_backend = 2131689628;

    public static int manual_backend_dedicated = 2131689629;

    public static int manual_backend_standard = 2131689630;

    public static int manual_capture_block = 2131689631;

    public static int manual_dedicated_read = 2131689632;

    public static int manual_description = 2131689633;

    public static int manual_encoding = 2131689634;

    public static int manual_encoding_alac = 2131689635;

    public static int manual_encoding_pcm = 2131689636;

    public static int manual_integer_range = 2131689637;

    public static int manual_invalid = 2131689638;

    public static int manual_observed_queue = 2131689639;

    public static int manual_packet = 2131689640;

    public static int manual_packet_help = 2131689641;

    public static int manual_period = 2131689642;

    public static int manual_period_applied = 2131689643;

    public static int manual_period_help = 2131689644;

    public static int manual_receiver = 2131689645;

    public static int manual_reserve = 2131689646;

    public static int manual_reserve_help = 2131689647;

    public static int manual_saved_summary = 2131689648;

    public static int manual_send_buffer = 2131689649;

    public static int manual_settings = 2131689650;

    public static int manual_standard_buffer = 2131689651;

    public static int manual_standard_buffer_help = 2131689652;

    public static int mode_active = 2131689680;

    public static int mode_description = 2131689681;

    public static int mode_inactive = 2131689682;

    public static int mode_selected = 2131689683;

    public static int mode_whole = 2131689684;

    public static int module_description = 2131689685;

    public static int music_missing = 2131689758;

    public static int network_details = 2131689761;

    public static int network_normal = 2131689762;

    public static int network_priority = 2131689763;

    public static int network_priority_accepted = 2131689764;

    public static int network_priority_description = 2131689765;

    public static int network_priority_unavailable = 2131689766;

    public static int network_settings = 2131689767;

    public static int network_unknown = 2131689768;

    public static int network_wifi_denied = 2131689769;

    public static int network_wifi_eligible = 2131689770;

    public static int network_wifi_not_wifi = 2131689771;

    public static int network_wifi_off = 2131689772;

    public static int network_wifi_unavailable = 2131689773;

    public static int network_wifi_waiting = 2131689774;

    public static int notes = 2131689775;

    public static int open_music = 2131689776;

    public static int permission_needed = 2131689782;

    public static int playing = 2131689783;

    public static int preparing_sharing = 2131689784;

    public static int profile_balanced = 2131689785;

    public static int profile_choose = 2131689786;

    public static int profile_custom = 2131689787;

    public static int profile_manual = 2131689788;

    public static int profile_selected = 2131689789;

    public static int profile_values = 2131689790;

    public static int profile_values_adaptive = 2131689791;

    public static int profiles_description = 2131689792;

    public static int ready = 2131689793;

    public static int receiver_latency = 2131689794;

    public static int receiver_request_compatibility = 2131689795;

    public static int receiver_request_last_retry = 2131689796;

    public static int receiver_request_rejected = 2131689797;

    public static int receiver_timing_active = 2131689798;

    public static int receiver_timing_buffer_note = 2131689799;

    public static int receiver_timing_description = 2131689800;

    public static int receiver_timing_explicit = 2131689801;

    public static int receiver_timing_independent = 2131689802;

    public static int receiver_timing_invalid = 2131689803;

    public static int receiver_timing_linked = 2131689804;

    public static int receiver_timing_maximum = 2131689805;

    public static int receiver_timing_minimum = 2131689806;

    public static int receiver_timing_order = 2131689807;

    public static int receiver_timing_presentation = 2131689808;

    public static int receiver_timing_restore = 2131689809;

    public static int receiver_timing_selected = 2131689810;

    public static int receiver_timing_settings = 2131689811;

    public static int refresh = 2131689812;

    public static int restore_defaults = 2131689813;

    public static int route_description = 2131689814;

    public static int route_not_ready = 2131689815;

    public static int scan_failed = 2131689816;

    public static int searching = 2131689819;

    public static int sharing = 2131689822;

    public static int short_audio_packets = 2131689823;

    public static int short_audio_packets_description = 2131689824;

    public static int short_mixer_period = 2131689825;

    public static int short_mixer_period_description = 2131689826;

    public static int speaker_available = 2131689829;

    public static int speaker_choose_hint = 2131689830;

    public static int speaker_connect = 2131689831;

    public static int speaker_connect_description = 2131689832;

    public static int speaker_connected = 2131689833;

    public static int speaker_connecting = 2131689834;

    public static int speaker_empty = 2131689835;

    public static int speaker_enable_hint = 2131689836;

    public static int speaker_search = 2131689837;

    public static int speaker_section = 2131689838;

    public static int standard_sharing = 2131689839;

    public static int standard_sharing_older = 2131689840;

    public static int stop = 2131689842;

    public static int system_connecting = 2131689843;

    public static int system_missing = 2131689844;

    public static int system_ready = 2131689845;

    public static int system_retry = 2131689846;

    public static int system_unavailable_description = 2131689847;

    public static int system_unavailable_title = 2131689848;

    public static int tab_audio = 2131689849;

    public static int tab_connection = 2131689850;

    public static int tab_diagnostics = 2131689851;

    public static int tab_tuning = 2131689852;

    public static int tuning_description = 2131689853;

    public static int volume = 2131689854;

    public static int volume_exact = 2131689855;

    public static int volume_invalid = 2131689856;

    public static int volume_range = 2131689857;

    public static int volume_unavailable = 2131689858;

    public static int volume_unavailable_hint = 2131689859;
  }

  public static final class style {
    private style() {}

    public static int Theme_HomePodBridge = 2131755693;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131886080;
  }
}
