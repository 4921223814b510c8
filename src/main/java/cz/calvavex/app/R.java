package cz.calvavex.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131099682;
        public static int ic_launcher_background = 2131099756;
        public static int purple_200 = 2131100421;
        public static int purple_500 = 2131100422;
        public static int purple_700 = 2131100423;
        public static int teal_200 = 2131100436;
        public static int teal_700 = 2131100437;
        public static int white = 2131100442;

        private color() {
        }
    }

    public static final class drawable {
        public static int app_icon = 2131230839;
        public static int app_icon_splash = 2131230840;
        public static int card_detail = 2131230851;
        public static int card_stud_v = 2131230852;
        public static int card_studend_isic = 2131230853;
        public static int card_studend_isic_2048 = 2131230854;
        public static int card_student_alive = 2131230855;
        public static int card_student_alive_2048 = 2131230856;
        public static int card_student_h = 2131230857;
        public static int card_student_h_2048 = 2131230858;
        public static int card_student_v = 2131230859;
        public static int card_zame_v = 2131230860;
        public static int card_zamesnanec_itic = 2131230861;
        public static int card_zamesnanec_itic_2048 = 2131230862;
        public static int card_zamestanec_alive = 2131230863;
        public static int card_zamestanec_alive_2048 = 2131230864;
        public static int card_zamestnanec_h = 2131230865;
        public static int card_zamestnanec_h_2048 = 2131230866;
        public static int card_zamestnanec_v = 2131230867;
        public static int close = 2131230868;
        public static int delete = 2131230890;
        public static int enter = 2131230896;
        public static int face_id = 2131230897;
        public static int ic_cards = 2131230909;
        public static int ic_fingerprint = 2131230912;
        public static int ic_launcher_background = 2131230914;
        public static int ic_launcher_foreground = 2131230915;
        public static int ic_qr_code = 2131230923;
        public static int ic_trash = 2131230925;
        public static int logout = 2131230928;
        public static int notification = 2131230988;
        public static int pin_code = 2131231002;
        public static int refresh = 2131231003;
        public static int settings = 2131231004;
        public static int splash_logo = 2131231005;
        public static int uk_logo = 2131231009;
        public static int user = 2131231010;
        public static int validity_timer = 2131231011;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class string {
        public static int activate = 2131820571;
        public static int activate_biometric_text = 2131820572;
        public static int aktivate_biometric = 2131820573;
        public static int app_name = 2131820575;
        public static int application = 2131820577;
        public static int authentication_tab = 2131820578;
        public static int biometric_authentication = 2131820579;
        public static int biometric_verification = 2131820580;
        public static int biometric_verification_not_set = 2131820581;
        public static int biometric_verification_not_supported = 2131820582;
        public static int biometrics = 2131820583;
        public static int cancel = 2131820597;
        public static int change_pin_dialog_message = 2131820598;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131820605;
        public static int confirm = 2131820624;
        public static int connection_failed_text = 2131820626;
        public static int continue_ = 2131820627;
        public static int create_pin_again_text = 2131820628;
        public static int create_pin_text = 2131820629;
        public static int czech = 2131820630;
        public static int date = 2131820631;
        public static int email = 2131820636;
        public static int english = 2131820637;
        public static int error = 2131820638;
        public static int error_not_allowed = 2131820641;
        public static int finger_unlock = 2131820646;
        public static int gcm_defaultSenderId = 2131820654;
        public static int google_api_key = 2131820658;
        public static int google_app_id = 2131820659;
        public static int google_crash_reporting_api_key = 2131820660;
        public static int google_storage_bucket = 2131820661;
        public static int insert_pin = 2131820666;
        public static int ip_address = 2131820667;
        public static int language = 2131820669;
        public static int language_info_text = 2131820670;
        public static int login = 2131820671;
        public static int login_confirmation = 2131820672;
        public static int login_fail_text = 2131820673;
        public static int login_sucessfull_text = 2131820674;
        public static int logo = 2131820675;
        public static int logout = 2131820676;
        public static int logout_dialog_error_text = 2131820677;
        public static int logout_dialog_text = 2131820678;
        public static int logout_dialog_title = 2131820679;
        public static int manual_code = 2131820752;
        public static int maybe_later = 2131820775;
        public static int new_version_text = 2131820839;
        public static int next = 2131820840;
        public static int no_lock_or_face_id = 2131820841;
        public static int no_verification = 2131820842;
        public static int notification = 2131820844;
        public static int notification_info_text = 2131820845;
        public static int off = 2131820846;
        public static int on = 2131820847;
        public static int person = 2131820853;
        public static int pin_change = 2131820854;
        public static int preview = 2131820855;
        public static int project_id = 2131820856;
        public static int qr_code_refresh_countdown = 2131820857;
        public static int qr_code_title = 2131820858;
        public static int registration_error = 2131820861;
        public static int reject = 2131820862;
        public static int request_fail_cancelled_text = 2131820863;
        public static int request_successfully_cancelled_text = 2131820864;
        public static int scratch_codes = 2131820865;
        public static int scratch_codes_description = 2131820866;
        public static int settings = 2131820872;
        public static int somethig_wrong = 2131820875;
        public static int student_card_esi_number_label = 2131820877;
        public static int student_card_holder_name_label = 2131820878;
        public static int student_card_id_label = 2131820879;
        public static int student_card_licence_type_label = 2131820880;
        public static int student_card_licence_validity_label = 2131820881;
        public static int student_card_offline_validity_label = 2131820882;
        public static int student_card_organization_label = 2131820883;
        public static int student_card_person_number_label = 2131820884;
        public static int student_card_type_label = 2131820885;
        public static int student_card_valid_from_label = 2131820886;
        public static int student_card_validity_label = 2131820887;
        public static int student_cards_action_card_detail = 2131820888;
        public static int student_cards_action_refresh = 2131820889;
        public static int student_cards_action_show_qr = 2131820890;
        public static int student_cards_details_title = 2131820891;
        public static int student_cards_empty = 2131820892;
        public static int student_cards_tab = 2131820893;
        public static int student_cards_title = 2131820894;
        public static int student_cards_validity_expired = 2131820895;
        public static int student_cards_validity_expires_in = 2131820896;
        public static int time = 2131820900;
        public static int to_store = 2131820901;
        public static int totp_codes_add_code = 2131820904;
        public static int totp_codes_button = 2131820905;
        public static int totp_codes_delete_confirm = 2131820906;
        public static int totp_codes_delete_message = 2131820907;
        public static int totp_codes_delete_title = 2131820908;
        public static int totp_codes_duplicate_message = 2131820909;
        public static int totp_codes_duplicate_title = 2131820910;
        public static int totp_codes_empty = 2131820911;
        public static int totp_codes_title = 2131820912;
        public static int totp_qr_scanner_camera_permission = 2131820913;
        public static int totp_qr_scanner_hint = 2131820914;
        public static int totp_qr_scanner_open_settings = 2131820915;
        public static int totp_qr_scanner_result_title = 2131820916;
        public static int totp_qr_scanner_title = 2131820917;
        public static int totp_qr_scanner_try_again = 2131820918;
        public static int totp_qr_scanner_unknown_code = 2131820919;
        public static int update_available_action_text = 2131820920;
        public static int update_available_snackbar_text = 2131820921;
        public static int user = 2131820922;
        public static int user_name = 2131820923;
        public static int verze = 2131820924;
        public static int waiting_for_verify = 2131820925;
        public static int yes = 2131820926;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_App_Starting = 2131886613;
        public static int Theme_UKKey = 2131886723;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;

        private xml() {
        }
    }
}
