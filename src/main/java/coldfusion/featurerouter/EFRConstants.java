/*
 * Gives each feature a distinct code from 1 to 20 in declaration order, boxed as an Integer. These
 * values lie in the range Integer.valueOf caches, so the same number always yields the same
 * object. FeatureNotAvailableException carries such a code as a plain int.
 */
package coldfusion.featurerouter;

/**
 * The codes of the features an edition may refuse (see ServerEdition.allowFeature).
 */
public interface EFRConstants {
    public static final Integer multi_server_monitoring = Integer.valueOf(1);
    public static final Integer server_monitoring_and_api = Integer.valueOf(2);
    public static final Integer support_64_bit_solaris = Integer.valueOf(3);
    public static final Integer request_limit_management = Integer.valueOf(4);
    public static final Integer os_vertualization_support = Integer.valueOf(5);
    public static final Integer fips_140_strong_cryptography = Integer.valueOf(6);
    public static final Integer web_multi_instance_manager = Integer.valueOf(7);
    public static final Integer web_cluster_manager = Integer.valueOf(8);
    public static final Integer j2ee_package_deploy = Integer.valueOf(9);
    public static final Integer multi_server_instances = Integer.valueOf(10);
    public static final Integer instance_clustering = Integer.valueOf(11);
    public static final Integer enterprise_data_drivers = Integer.valueOf(12);
    public static final Integer full_j2ee_server_included = Integer.valueOf(13);
    /**
     * The feature the edition's archive and deployment service belongs to.
     */
    public static final Integer cf_archive_and_deployment = Integer.valueOf(14);
    public static final Integer enterprise_server_security = Integer.valueOf(15);
    /**
     * Code 16, the websocket feature.
     */
    public static final Integer websocket_protocol = Integer.valueOf(16);
    public static final Integer orm_search = Integer.valueOf(17);
    public static final Integer html5_client_charts = Integer.valueOf(18);
    public static final Integer scheduler_new_features = Integer.valueOf(19);
    public static final Integer solr_enhancements = Integer.valueOf(20);
}
