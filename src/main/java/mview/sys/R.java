package mview.sys;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int add=0x7f020000;
        public static final int blue=0x7f02000e;
        public static final int cam_play=0x7f020001;
        public static final int cam_stop=0x7f020002;
        public static final int camframe=0x7f02000f;
        public static final int camlist=0x7f020003;
        public static final int data_server=0x7f020004;
        public static final int data_server_2=0x7f020005;
        public static final int data_server_bak=0x7f020006;
        public static final int green=0x7f02000d;
        public static final int ic_launcher=0x7f020007;
        public static final int ic_launcher_big=0x7f020008;
        public static final int logo=0x7f020009;
        public static final int main=0x7f02000a;
        public static final int show=0x7f02000b;
        public static final int up=0x7f02000c;
    }
    public static final class id {
        public static final int Exit_bu_id=0x7f05001d;
        public static final int back_bu=0x7f050021;
        public static final int cam_back_bu=0x7f050001;
        public static final int cam_ch_text=0x7f050006;
        public static final int cam_list_view=0x7f050004;
        public static final int cam_text=0x7f050002;
        public static final int camshow_back_bu=0x7f050005;
        public static final int ch1=0x7f05000d;
        public static final int ch2=0x7f05000e;
        public static final int ch3=0x7f050010;
        public static final int ch4=0x7f050011;
        public static final int chck_p2p=0x7f050016;
        public static final int connectbu=0x7f050013;
        public static final int imageView1=0x7f050017;
        public static final int img=0x7f050023;
        public static final int input_id=0x7f050018;
        public static final int input_ps=0x7f050019;
        public static final int linearLayout1=0x7f050000;
        public static final int linearLayout2=0x7f050003;
        public static final int linearLayout3=0x7f050008;
        public static final int linearLayout4=0x7f050009;
        public static final int linearLayoutbottom=0x7f05000f;
        public static final int linearLayoutbutton=0x7f050012;
        public static final int linearLayouttop=0x7f05000b;
        public static final int link_log=0x7f050014;
        public static final int login_bu_id=0x7f05001c;
        public static final int logoBar=0x7f05001f;
        public static final int probar=0x7f050007;
        public static final int ps_la=0x7f05001b;
        public static final int save_en_bu=0x7f05001e;
        public static final int serv_list_view=0x7f050022;
        public static final int show_Form=0x7f05000a;
        public static final int textView1=0x7f050020;
        public static final int textViewNetStatus=0x7f05000c;
        public static final int title=0x7f050024;
        public static final int user_la=0x7f05001a;
        public static final int widget0=0x7f050015;
    }
    public static final class layout {
        public static final int cam_list_form=0x7f030000;
        public static final int cam_show_form=0x7f030001;
        public static final int camp2p_show_form=0x7f030002;
        public static final int logo=0x7f030003;
        public static final int main=0x7f030004;
        public static final int service_form=0x7f030005;
        public static final int vlist=0x7f030006;
    }
    public static final class string {
        public static final int Back_Lb_string=0x7f040006;
        public static final int CAMLIST_Lb_string=0x7f040008;
        public static final int CAM_TOAST_string=0x7f04000f;
        public static final int CH_LINK_string=0x7f04000c;
        public static final int CH_PLAY_string=0x7f04000d;
        public static final int CheckOK_string=0x7f04000b;
        public static final int DVRLIST_Lb_string=0x7f040007;
        public static final int LINK_S_CNDLink=0x7f040018;
        public static final int LINK_S_CNDLinkNG=0x7f04001a;
        public static final int LINK_S_CNDLinkOK=0x7f040019;
        public static final int LINK_S_CNDRECVTIMEOUT=0x7f04001b;
        public static final int LINK_S_P2PLINK=0x7f040013;
        public static final int LINK_S_P2PLINKREQ=0x7f040014;
        public static final int LINK_S_P2PLinkNG=0x7f040017;
        public static final int LINK_S_P2PLinkSuccess=0x7f040016;
        public static final int LINK_S_PORTMAP=0x7f040011;
        public static final int LINK_S_PORTMAPLINKOK=0x7f040012;
        public static final int LINK_S_ST=0x7f040010;
        public static final int LINK_S_WAITDVRACK=0x7f040015;
        public static final int Login_btn_string=0x7f040001;
        public static final int Login_exit_string=0x7f040002;
        public static final int PW_Lb_string=0x7f040004;
        public static final int SERVER_TOAST_string=0x7f04000e;
        public static final int Save_UP_Lb_string=0x7f040005;
        public static final int Service_Link_Error_string=0x7f040009;
        public static final int User_Lb_string=0x7f040003;
        public static final int Waring_string=0x7f04000a;
        public static final int app_name=0x7f040000;
    }
}
