package coldfusion.vfs.s3;

/**
 * Uploads to s3://. SIMPLE_UPLOADER_MAX_FILE_SIZE is the size, in megabytes, above which a file
 * would go up in parts; an application's s3.minsizeformultipart setting sets it. No s3 provider
 * is registered with commons-vfs, so nothing uploads yet.
 */
public class S3FileUploadUtil {

    public static int SIMPLE_UPLOADER_MAX_FILE_SIZE = 5;
}
