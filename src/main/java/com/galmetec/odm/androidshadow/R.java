package com.galmetec.odm.androidshadow;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int about=0x7f020000;
        public static final int add_pc_button=0x7f020001;
        public static final int background=0x7f020002;
        public static final int background_en=0x7f020003;
        public static final int background_guid=0x7f020004;
        public static final int background_switch=0x7f020005;
        public static final int backimagedown=0x7f020006;
        public static final int backimagedownlong=0x7f020007;
        public static final int backimageup=0x7f020008;
        public static final int backimageuplong=0x7f020009;
        public static final int bar=0x7f02000a;
        public static final int btn_popup_menu_down=0x7f02000b;
        public static final int btn_popup_menu_up=0x7f02000c;
        public static final int btn_switch_off=0x7f02000d;
        public static final int btn_switch_on=0x7f02000e;
        public static final int float_box=0x7f02000f;
        public static final int ic_common_setup=0x7f020010;
        public static final int ic_launcher=0x7f020011;
        public static final int ic_volume_small=0x7f020012;
        public static final int icon=0x7f020013;
        public static final int img_tutorial1=0x7f020014;
        public static final int img_tutorial2=0x7f020015;
        public static final int img_tutorial3=0x7f020016;
        public static final int rect_text_edit=0x7f020017;
        public static final int select_pc_button=0x7f020018;
        public static final int selectpc2=0x7f020019;
        public static final int selectpc_down=0x7f02001a;
        public static final int tutorialpage=0x7f02001b;
        public static final int tutorialpagecopy=0x7f02001c;
        public static final int tutorialpagedrag=0x7f02001d;
        public static final int tutorialpageinput=0x7f02001e;
        public static final int tutorialpageshare=0x7f02001f;
    }
    public static final class id {
        public static final int PCList=0x7f08000f;
        public static final int Title_Intro=0x7f080001;
        public static final int bar=0x7f080003;
        public static final int btnDeveloper=0x7f080009;
        public static final int btnNext=0x7f08000d;
        public static final int btnPopupMenu=0x7f080004;
        public static final int btnSwitch=0x7f080006;
        public static final int choosePCButton=0x7f080008;
        public static final int choosePCTextView=0x7f080007;
        public static final int close_button=0x7f080010;
        public static final int imgTutoria=0x7f080014;
        public static final int imgTutorial=0x7f08000c;
        public static final int menu_about=0x7f080015;
        public static final int progressBar1=0x7f080011;
        public static final int scrollView=0x7f080012;
        public static final int stcDescription=0x7f08000a;
        public static final int textNote=0x7f08000b;
        public static final int textNote1=0x7f08000e;
        public static final int textTitle=0x7f080000;
        public static final int textTitle2=0x7f080005;
        public static final int textVersion=0x7f080002;
        public static final int tutorialindicator=0x7f080013;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int activity_main=0x7f030001;
        public static final int guidetoturnonadb=0x7f030002;
        public static final int guidpagesecond_guid=0x7f030003;
        public static final int guidpagethird_guid=0x7f030004;
        public static final int select_pc_dialog=0x7f030005;
        public static final int splash_screen=0x7f030006;
        public static final int touchdiag=0x7f030007;
        public static final int troubleshooting=0x7f030008;
        public static final int tutorialmain=0x7f030009;
        public static final int tutorialpagecopy=0x7f03000a;
        public static final int tutorialpagedrag=0x7f03000b;
        public static final int tutorialpageinput=0x7f03000c;
        public static final int tutorialpageshare=0x7f03000d;
    }
    public static final class menu {
        public static final int main=0x7f070000;
    }
    public static final class string {
        public static final int About=0x7f050013;
        public static final int AddNewPairedPCInfo=0x7f050048;
        public static final int Attachment=0x7f05003b;
        public static final int Cancel=0x7f05000e;
        public static final int ConfirmInstallationInPC=0x7f05003c;
        public static final int Connect_Before_Use_Share=0x7f050043;
        public static final int Content=0x7f050039;
        public static final int CustomerSupport=0x7f05002b;
        public static final int DisplayAgain=0x7f05000d;
        public static final int EnableSoundTrigger=0x7f050012;
        public static final int GettingStarted=0x7f05002d;
        public static final int Guide_Page_Second_Intro=0x7f050026;
        public static final int Information=0x7f050047;
        public static final int MainSwitchOnTitleNoSoundtrigger=0x7f05003d;
        public static final int MainSwitchOnTitleNoSoundtriggerNoPairedPC=0x7f05003e;
        public static final int MenuItem_TroubleShooting=0x7f05004b;
        public static final int NewPairedPC=0x7f050046;
        public static final int Next=0x7f05000f;
        public static final int NoPDFReaderInsatlledDetail=0x7f05004d;
        public static final int NoPDFReaderInsatlledTitle=0x7f05004c;
        public static final int NotSupportFormat=0x7f050042;
        public static final int Note1=0x7f050009;
        public static final int Note2=0x7f05000a;
        public static final int Note2_mtp=0x7f05000b;
        public static final int Note3=0x7f05000c;
        public static final int Previous=0x7f050029;
        public static final int Required=0x7f050038;
        public static final int Skip=0x7f050028;
        public static final int SoundGuid=0x7f050015;
        public static final int Step_One=0x7f050024;
        public static final int Step_Two=0x7f050025;
        public static final int Subject=0x7f050037;
        public static final int Submit=0x7f05003a;
        public static final int Title=0x7f050007;
        public static final int Title2=0x7f050010;
        public static final int Title_Intro=0x7f050008;
        public static final int TouchDiagnosticIntro=0x7f050045;
        public static final int TouchDiagnosticTitle=0x7f050044;
        public static final int Tutorial=0x7f050027;
        public static final int TutorialPageCopyIntro=0x7f050032;
        public static final int TutorialPageCopyTitle=0x7f050031;
        public static final int TutorialPageDragIntro=0x7f050034;
        public static final int TutorialPageDragTitle=0x7f050033;
        public static final int TutorialPageInputIntro=0x7f050030;
        public static final int TutorialPageInputTitle=0x7f05002f;
        public static final int TutorialPageShareIntro=0x7f050036;
        public static final int TutorialPageShareTitle=0x7f050035;
        public static final int Verion=0x7f050014;
        public static final int VolumeLow=0x7f050011;
        public static final int WaitForStartUp=0x7f05001b;
        public static final int Warning=0x7f05002a;
        public static final int What_Is_Product_Intro=0x7f05004a;
        public static final int What_Is_Product_Title=0x7f050049;
        public static final int app_folder=0x7f050001;
        public static final int app_name=0x7f050000;
        public static final int inputmethod_name=0x7f050002;
        public static final int label_subtype_en_GB=0x7f05001a;
        public static final int label_subtype_generic=0x7f050019;
        public static final int launch_app=0x7f050018;
        public static final int noPairedPCFound=0x7f050041;
        public static final int noWirelessService=0x7f050040;
        public static final int no_button=0x7f050021;
        public static final int no_turn_on_adb_directly_notice=0x7f050023;
        public static final int no_turn_on_adb_notice=0x7f050022;
        public static final int question=0x7f05002e;
        public static final int setup_button=0x7f05001e;
        public static final int show_conn_notify=0x7f050006;
        public static final int show_conn_notify_title=0x7f050005;
        public static final int show_conn_notify_via_usb=0x7f05001c;
        public static final int show_guide_to_turn_on_adb_debugging=0x7f05001d;
        public static final int show_install_odm_module=0x7f050016;
        public static final int show_request_to_turn_on_adb_debug=0x7f05001f;
        public static final int show_turn_of_notify=0x7f050004;
        public static final int show_turn_of_notify_title=0x7f050003;
        public static final int titleForChoosingComputerToAutoOpen=0x7f05003f;
        public static final int video=0x7f05002c;
        public static final int yes_answer_button=0x7f050020;
        public static final int yes_button=0x7f050017;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
        public static final int PopupMenu=0x7f060002;
    }
}
