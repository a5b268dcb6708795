package fr.valvano.sikour.qs;

/** Index des ressources Sikour QS. */
public final class R {
    private R() {}

    public static final class animator {
        private animator() {}
        public static int splash_bord    = 0x7f010000;
        public static int splash_curseur = 0x7f010001;
        public static int splash_lueur   = 0x7f010002;
        public static int splash_plein   = 0x7f010003;
    }

    public static final class color {
        private color() {}
        public static int k_ambre        = 0x7f020000;
        public static int k_ambre_10     = 0x7f020001;
        public static int k_ambre_40     = 0x7f020002;
        public static int k_ardoise      = 0x7f020003;
        public static int k_blanc_06     = 0x7f020004;
        public static int k_bleu         = 0x7f020005;
        public static int k_encre        = 0x7f020006;
        public static int k_filet        = 0x7f020007;
        public static int k_filet_fort   = 0x7f020008;
        public static int k_marine       = 0x7f020009;
        public static int k_nuit         = 0x7f02000a;
        public static int k_orange       = 0x7f02000b;
        public static int k_orange_14    = 0x7f02000c;
        public static int k_orange_2     = 0x7f02000d;
        public static int k_orange_40    = 0x7f02000e;
        public static int k_relief       = 0x7f02000f;
        public static int k_rouge        = 0x7f020010;
        public static int k_rouge_12     = 0x7f020011;
        public static int k_rouge_50     = 0x7f020012;
        public static int k_signal       = 0x7f020013;
        public static int k_signal_12    = 0x7f020014;
        public static int k_signal_40    = 0x7f020015;
        public static int k_texte        = 0x7f020016;
        public static int k_texte_2      = 0x7f020017;
        public static int k_texte_3      = 0x7f020018;
        public static int texte_bouton_principal = 0x7f020019;
    }

    public static final class drawable {
        private drawable() {}
        public static int badge            = 0x7f030004;
        public static int barre_bas        = 0x7f030005;
        public static int bouton_danger    = 0x7f030006;
        public static int bouton_envoyer   = 0x7f030007;
        public static int bouton_fantome   = 0x7f030008;
        public static int bouton_icone     = 0x7f030009;
        public static int bouton_principal = 0x7f03000a;
        public static int bouton_secondaire= 0x7f03000b;
        public static int bulle_eux        = 0x7f03000c;
        public static int bulle_moi        = 0x7f03000d;
        public static int carte            = 0x7f03000e;
        public static int carte_alerte     = 0x7f03000f;
        public static int carte_succes     = 0x7f030010;
        public static int champ            = 0x7f030011;
        public static int champ_pilule     = 0x7f030012;
        public static int curseur          = 0x7f030013;
        public static int fond_dialogue    = 0x7f030014;
        public static int ic_alerte        = 0x7f030015;
        public static int ic_arret         = 0x7f030016;
        public static int ic_bouclier      = 0x7f030017;
        public static int ic_chevron       = 0x7f030018;
        public static int ic_cloche        = 0x7f030019;
        public static int ic_coche         = 0x7f03001a;
        public static int ic_copier        = 0x7f03001b;
        public static int ic_discussion    = 0x7f03001c;
        public static int ic_ecran         = 0x7f03001d;
        public static int ic_envoyer       = 0x7f03001e;
        public static int ic_fermer        = 0x7f03001f;
        public static int ic_fichier       = 0x7f030020;
        public static int ic_fleche        = 0x7f030021;
        public static int ic_info          = 0x7f030022;
        public static int ic_launcher_avant= 0x7f030023;
        public static int ic_launcher_fond = 0x7f030024;
        public static int ic_launcher_mono = 0x7f030025;
        public static int ic_notif         = 0x7f030026;
        public static int ic_oeil          = 0x7f030027;
        public static int ic_pointeur      = 0x7f030028;
        public static int ic_rafraichir    = 0x7f030029;
        public static int ic_reglages      = 0x7f03002a;
        public static int ic_retour        = 0x7f03002b;
        public static int ic_serveur       = 0x7f03002c;
        public static int ic_sortir        = 0x7f03002d;
        public static int ic_telephone     = 0x7f03002e;
        public static int logo_s           = 0x7f03002f;
        public static int logo_yezh_blanc  = 0x7f030030;
        public static int pastille_numero  = 0x7f030031;
        public static int point            = 0x7f030032;
        public static int puce             = 0x7f030033;
        public static int separateur       = 0x7f030034;
        public static int splash_anime     = 0x7f030035;
        public static int splash_icone     = 0x7f030036;
        public static int tuile            = 0x7f030037;
    }

    public static final class font {
        private font() {}
        public static int barlow           = 0x7f040000;
        public static int barlow_400       = 0x7f040001;
        public static int barlow_600       = 0x7f040002;
        public static int jetbrains_mono   = 0x7f040003;
        public static int jetbrains_mono_500 = 0x7f040004;
        public static int jetbrains_mono_700 = 0x7f040005;
        public static int quantico         = 0x7f040006;
        public static int quantico_bold    = 0x7f040007;
        public static int quantico_regular = 0x7f040008;
    }

    public static final class id {
        private id() {}
        public static int anneau            = 0x7f050000;
        public static int attente_icone     = 0x7f050001;
        public static int attente_texte     = 0x7f050002;
        public static int badge_messages    = 0x7f050003;
        public static int barre             = 0x7f050004;
        public static int bt_acces          = 0x7f050005;
        public static int bt_autoriser      = 0x7f050006;
        public static int bt_copier         = 0x7f050007;
        public static int bt_defaut         = 0x7f050008;
        public static int bt_discussion     = 0x7f050009;
        public static int bt_enregistrer    = 0x7f05000a;
        public static int bt_envoyer        = 0x7f05000b;
        public static int bt_fermer         = 0x7f05000c;
        public static int bt_fichier        = 0x7f05000d;
        public static int bt_guide          = 0x7f05000e;
        public static int bt_infos_appli    = 0x7f05000f;
        public static int bt_nouveau        = 0x7f050010;
        public static int bt_ouvrir         = 0x7f050011;
        public static int bt_quitter        = 0x7f050012;
        public static int bt_refuser        = 0x7f050013;
        public static int bt_reglages       = 0x7f050014;
        public static int bt_repondre       = 0x7f050015;
        public static int bt_terminer       = 0x7f050016;
        public static int carte_acces       = 0x7f050017;
        public static int carte_codes       = 0x7f050018;
        public static int carte_infos       = 0x7f050019;
        public static int carte_restreints  = 0x7f05001a;
        public static int champ_serveur     = 0x7f05001b;
        public static int contenu           = 0x7f05001c;
        public static int corps             = 0x7f05001d;
        public static int defilement        = 0x7f05001e;
        public static int demande_attente   = 0x7f05001f;
        public static int demande_boutons   = 0x7f050020;
        public static int demande_delai     = 0x7f050021;
        public static int demande_etiquette = 0x7f050022;
        public static int demande_qui       = 0x7f050023;
        public static int demande_texte     = 0x7f050024;
        public static int discussion_titre  = 0x7f050025;
        public static int etapes            = 0x7f050026;
        public static int etat_dernier      = 0x7f050027;
        public static int etat_texte        = 0x7f050028;
        public static int etat_titre        = 0x7f050029;
        public static int fil               = 0x7f05002a;
        public static int fond              = 0x7f05002b;
        public static int garantie_controle = 0x7f05002c;
        public static int garanties         = 0x7f05002d;
        public static int halo              = 0x7f05002e;
        public static int halo_session      = 0x7f05002f;
        public static int point_connexion   = 0x7f050030;
        public static int point_session     = 0x7f050031;
        public static int puce_acces        = 0x7f050032;
        public static int puce_controle     = 0x7f050033;
        public static int puce_ecran        = 0x7f050034;
        public static int saisie            = 0x7f050035;
        public static int sections          = 0x7f050036;
        public static int session_duree     = 0x7f050037;
        public static int session_initiales = 0x7f050038;
        public static int session_tech      = 0x7f050039;
        public static int session_texte     = 0x7f05003a;
        public static int succes            = 0x7f05003b;
        public static int texte_connexion   = 0x7f05003c;
        public static int texte_defaut      = 0x7f05003d;
        public static int texte_etat_acces  = 0x7f05003e;
        public static int texte_id          = 0x7f05003f;
        public static int texte_mdp         = 0x7f050040;
        public static int vide              = 0x7f050041;
        public static int vue_accueil       = 0x7f050042;
        public static int vue_session       = 0x7f050043;
    }

    public static final class layout {
        private layout() {}
        public static int activite_demande  = 0x7f060000;
        public static int activite_discussion = 0x7f060001;
        public static int activite_guide    = 0x7f060002;
        public static int activite_principale = 0x7f060003;
        public static int activite_reglages = 0x7f060004;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher      = 0x7f070000;
        public static int ic_launcher_round= 0x7f070001;
    }

    public static final class string {
        private string() {}
        public static int acces_description = 0x7f080000;
        public static int acces_nom         = 0x7f080001;
        public static int acces_resume      = 0x7f080002;
        public static int app_name          = 0x7f080003;
    }

    public static final class style {
        private style() {}
        public static int Base_SikourQs     = 0x7f090000;
        public static int Base_SikourQs_V28 = 0x7f090001;
        public static int Base_SikourQs_V29 = 0x7f090002;
        public static int Dialogue_Bouton   = 0x7f090003;
        public static int Dialogue_Sikour   = 0x7f090004;
        public static int Dialogue_Titre    = 0x7f090005;
        public static int K                 = 0x7f090006;
        public static int K_Bouton          = 0x7f090007;
        public static int K_Bouton_Danger   = 0x7f090008;
        public static int K_Bouton_Principal= 0x7f090009;
        public static int K_Bouton_Secondaire = 0x7f09000a;
        public static int K_BoutonIcone     = 0x7f09000b;
        public static int K_Carte           = 0x7f09000c;
        public static int K_Champ           = 0x7f09000d;
        public static int K_Corps           = 0x7f09000e;
        public static int K_Etiquette       = 0x7f09000f;
        public static int K_Guide           = 0x7f090010;
        public static int K_Guide_Numero    = 0x7f090011;
        public static int K_Guide_Texte     = 0x7f090012;
        public static int K_Guide_Titre     = 0x7f090013;
        public static int K_Lien            = 0x7f090014;
        public static int K_Mono            = 0x7f090015;
        public static int K_Petit           = 0x7f090016;
        public static int K_Titre           = 0x7f090017;
        public static int Theme_SikourQs    = 0x7f090018;
    }

    public static final class xml {
        private xml() {}
        public static int controle_accessibilite = 0x7f0a0000;
        public static int network_security_config = 0x7f0a0001;
    }
}
