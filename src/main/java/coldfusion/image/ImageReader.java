package coldfusion.image;

import coldfusion.vfs.VFSFileFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * This class is used to read an image file and return a BufferedImage.
 * The reader mechanism used internally is Imageio. The exceptions that are
 * thrown are internal to coldfusion.
 */
public class ImageReader
{

  /**
   * Reads the given URL and returns a BufferedImage.
   * Throws ImageReadingException if the image can't be read, and the other
   * exceptions of this class when no format is given or no image is created.
   */
  public static BufferedImage readImage(URL sourceUrl)
      throws ImageReadingException {
    BufferedImage image = null;
    String format = "";
    // The format is the text after the last '.'. Without a dot it is the whole path, e.g.
    // "/img/a.JPG" gives "jpg". It is empty only when the path is empty or ends with '.'.
    String path = sourceUrl.getPath();

    if (path != null)
    {
      format = path.substring(path.lastIndexOf('.') + 1);
    }
    if(format.length() == 0) {
      throw new NoImageFormatException();
    }
    format = format.toLowerCase();
    try
    {
      if (format.equalsIgnoreCase("jpg") || format.equalsIgnoreCase("jpeg"))
      {
        image = readJPEGImage(sourceUrl);

      } else
      {
        image = ImageIO.read(sourceUrl);
      }
    } catch (Exception e) {
      // Any failure, including one from the JPEG path, is reported as ImageReadingException built
      // from toString.
      throw new ImageReadingException(e.toString());
    }
    
    if (image == null) {
      throw new UnableToCreateImageException();
    }
    return image;
  }

  /**
   * Reads the given local image path and returns a BufferedImage.
   * Throws ImageReadingException if it can't get an inputstream, but in all
   * other cases it throws those same Exceptions within ImageIO.
   */
  public static BufferedImage readImage(File sourceFile) throws ImageReadingException {
    BufferedImage image = null;
    String format = "";
    // The format is compared ignoring case, so it is not lower-cased here.
    String path = sourceFile.getPath();
    if (path != null)
    {
      format = path.substring(path.lastIndexOf('.') + 1);
    }

    if(format.length() == 0) {
      throw new NoImageFormatException();
    }
    
    // Closing the ImageIO wrapper in readJPEGImage does not close this stream, so the finally
    // block does. Close errors are ignored.
    InputStream inputStream = null;
    try
    {
       inputStream = VFSFileFactory.getInputStream(sourceFile);
      if (format.equalsIgnoreCase("jpg") || format.equalsIgnoreCase("jpeg"))
      {
        image = readJPEGImage(inputStream, sourceFile);
      } else
      {
        image = ImageIO.read(inputStream);
      }
    } catch (IOException e) {
      throw new ImageReadingException(e.getMessage());
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException e) {
        }
      }
    }

    if (image == null) {
      throw new UnableToCreateImageException();
    }
    return image;
  }

  /**
   * Reads the given local byte array and returns a BufferedImage.
   *
   * Throws ImageReadingException if the data can't be read, and
   * UnableToCreateImageException if no image results.
   */
  public static BufferedImage readImage(byte[] data) throws ImageReadingException {
    BufferedImage image = null;
    try
    {
      // The data is buffered in memory, so no cache file is created.
      ImageInputStream iis = new MemoryCacheImageInputStream(new ByteArrayInputStream(data));
      image = ImageIO.read(iis);
    } catch (IOException e) {
      throw new ImageReadingException(e.getMessage());
    }

    if (image == null) {
      throw new UnableToCreateImageException();
    }
    return image;
  }

  /**
   * JPEG read with the preferred reader. Other IIOExceptions return null, which callers turn into
   * UnableToCreateImageException.
   */
  public static BufferedImage readJPEGImage(URL url) throws IOException {
    InputStream istream = null;
    try {
      istream = url.openStream();
      return readJPEGImage(ImageIO.createImageInputStream(istream));
    } catch (IIOException e) {
      if (!(e.getMessage().equals("Unsupported Image Type"))) {
        return null;
      }
      // Retry with the generic reader, then fall back to CMYK conversion
      try {
        // A fresh stream is opened because the failed attempt consumed the first, which is
        // closed here.
        istream.close();
        istream = url.openStream();
        return ImageIO.read(istream);
      } catch (IOException x) {
        if (!(x.getMessage().equals("Unsupported Image Type"))) {
          return null;
        }
        try {
          // The generic reader consumed part of that stream, so the conversion reads a fresh one.
          istream.close();
          istream = url.openStream();
          return ConvertCMYKToRGB.returnRGBImage(ImageIO.createImageInputStream(istream));
        } catch (IOException e1) {
          throw new ImageReadingException(e1.getMessage());
        }
      }
    } catch (IOException x) {
      throw new ImageReadingException(x.getMessage());
    } finally {
      try {
        if(istream != null) {
          istream.close();
        }
      }
      catch(IOException e) {
      }
    }
  }

    /**
     * Like the URL variant, but a "Not a JPEG file:" error also triggers the retry. The retry
     * reopens sourceFile, since inputStream is already consumed.
     */
    public static BufferedImage readJPEGImage(InputStream inputStream, File sourceFile) throws IOException {
    ImageInputStream imageInputStream = null;
    try {
      imageInputStream = ImageIO.createImageInputStream(inputStream);
      return readJPEGImage(imageInputStream);
    } catch (IIOException e) {
      if (!(e.getMessage().equals("Unsupported Image Type")) && !(e.getMessage().startsWith("Not a JPEG file:"))) {
        return null;
      }
      // Retry with the generic reader, then fall back to CMYK conversion
      InputStream fis = null;
      try {
        fis = VFSFileFactory.getInputStream(sourceFile);
        return ImageIO.read(fis);
      } catch (IOException x) {
        if (!(x.getMessage().equals("Unsupported Image Type"))) {
          return null;
        }
        try {
          return ConvertCMYKToRGB.returnRGBImage(sourceFile);
        } catch (IOException e1) {
          throw new ImageReadingException(e1.getMessage());
        }
      } finally{
        try {
          if(fis != null){
            fis.close();
          }
        } catch (IOException ex) {
        }
      }
    } catch (IOException x) {
      throw new ImageReadingException(x.getMessage());
    } finally {
      try {
        if (imageInputStream != null) {
          imageInputStream.close();
        }
      }
      catch(IOException e) {
      }
    }
  }

  /**
   * Reads a JPEG image from the given ImageInputStream, bypassing the
   * CLibJPEG reader when another JPEG reader is available.
   * The stream is closed afterwards.
   * 
   * @param input to read
   * @return BufferedImage
   */
    public static BufferedImage readJPEGImage(ImageInputStream input) throws IOException {
    
      javax.imageio.ImageReader reader = getJpegImageReader();
      try {
        // Forward-only reading with metadata ignored. Only the first image, index 0, is decoded.
        reader.setInput(input, true, true);
        return  reader.read(0);
      } finally {
        try{
          if (input != null){
            input.close();
          }
        } catch (Exception e){
        }
        
        // The reader is disposed after every read to release its resources.
        if (reader != null){
          reader.dispose();
        } 
      }
    }
    
    /**
     *  This method iterates over the list of JPEG Image readers
     *  and returns the first reader that is not a CLibJPEGImageReader
     * instance otherwise it returns the last JPEGReader.
     */
    private static javax.imageio.ImageReader getJpegImageReader(){
      Iterator<javax.imageio.ImageReader> iter = ImageIO.getImageReadersByFormatName("jpeg");
      javax.imageio.ImageReader reader = null;
      while (iter.hasNext()) {
        reader = (iter.next());
        if(!reader.getClass().getName().equals("com.sun.media.imageioimpl.plugins.jpeg.CLibJPEGImageReader"))
          break;
      }

      return reader;
    }

  public static String getReadableFormats() {
    String[] readFormats = ImageIO.getReaderFormatNames();
    Arrays.sort(readFormats);

      String temp = "";
    for (int i = 0; i < readFormats.length; i++) {
      // A name is skipped when its upper-case form already occurs in the list, so "jpg" and "JPG"
      // yield one "JPG".
      if (temp.indexOf(readFormats[i].toUpperCase()) == -1) {
        temp += readFormats[i].toUpperCase() + ",";
      }
    }

    // Drops the trailing comma.
    return temp.substring(0, temp.length() - 1);
  }

  public static String getReadableFormatsForOSX() {
    String result = "BMP,FPX,GIF,JPEG,PNG,PNM";
    return result;
  }

  public static final class ImageReadingException extends ImageException {
    private static final long serialVersionUID = 1L;
    public String msg;

    public ImageReadingException(String msg) {
      this.msg = msg;
    }
  }

  public static final class UnableToCreateImageException extends ImageException {
    private static final long serialVersionUID = 1L;
  }

  public static final class UnsupportedImageFormatException extends ImageException {
    private static final long serialVersionUID = 1L;
    public String format;

    public UnsupportedImageFormatException(String format) {
      this.format = format;
    }
  }

  public static final class NoImageFormatException extends ImageException {
    private static final long serialVersionUID = 1L;
  }
}
