/*
 * Turns emoticon text in HTML-escaped chat messages into img tags, then serves the images for
 * those tags from the app's assets. The static replaceEmoticonsWithImgTags rewrites a string and
 * needs no instance. Its output is meant for Html.fromHtml, which, given an instance of this class
 * as its ImageGetter, calls getDrawable once per img tag with that tag's src. The two halves agree
 * only by name: each src a replace emits needs a matching GIF under emoticons, so src "wink" needs
 * emoticons/wink.gif. The only state is the Context an instance holds to reach the assets.
 */
package com.zenridex.chatwindow;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Two jobs share this class: a static text pass that writes img tags, and an instance used as an
 * Html.ImageGetter that resolves them. Adding an emoticon means adding both a replace line and an
 * asset whose name is the src plus ".gif". If that file is missing, getDrawable logs and returns
 * null rather than throwing.
 */
public class EmoticonImageGetter implements Html.ImageGetter {
  
  /**
   * Each replace runs on the output of the one before, so order decides what matches. A pattern
   * that holds a shorter one must come first; for example "&gt;:o" sits above ":o" so that it
   * becomes angry, not "&gt;" plus yikes. Later patterns must also never match text inside an
   * inserted tag.
   */
  public static String replaceEmoticonsWithImgTags(String html) {
    // Expects HTML-escaped text, which is why "&gt;", "&lt;" and "&amp;" stand for the raw
    // characters. Each src value is an asset name that getDrawable turns into
    // "emoticons/<src>.gif". A null argument throws.
    return html
      // lol
      .replace("(lol)", "<img src=\"lol\"/>") 
      .replace("x-D", "<img src=\"lol\"/>") 
      .replace("X-D", "<img src=\"lol\"/>")
      .replace(":))", "<img src=\"lol\"/>")
       // angel
      .replace("O:)", "<img src=\"angel\"/>") 
      .replace("O:-)", "<img src=\"angel\"/>") 
      .replace("o:)", "<img src=\"angel\"/>") 
      .replace("o:-)", "<img src=\"angel\"/>") 
      .replace("(angel)", "<img src=\"angel\"/>")
       // evil
      .replace("(devil)", "<img src=\"evil\"/>") 
      .replace("(evil)", "<img src=\"evil\"/>") 
      .replace("&gt;&gt;:)", "<img src=\"evil\"/>")
      .replace("&gt;:)", "<img src=\"evil\"/>") 
      .replace("&gt;&gt;:-)", "<img src=\"evil\"/>") 
      .replace("&gt;:-)", "<img src=\"evil\"/>")
       // sarcasm
      .replace("(sarcasm)", "<img src=\"sarcasm\"/>") 
      .replace("/:)", "<img src=\"sarcasm\"/>") 
      .replace("/:-)", "<img src=\"sarcasm\"/>")
      // smile
      .replace("(smile)", "<img src=\"smile\"/>")
      .replace(":)", "<img src=\"smile\"/>") 
      .replace(":-)", "<img src=\"smile\"/>")
      .replace("=)", "<img src=\"smile\"/>") 
      .replace("=-)", "<img src=\"smile\"/>")
      // big_smile
      .replace(":D", "<img src=\"big_smile\"/>") 
      .replace(":-D", "<img src=\"big_smile\"/>")
      .replace("(grin)", "<img src=\"big_smile\"/>")
      // cool
      .replace("B)", "<img src=\"cool\"/>") 
      .replace("B-)", "<img src=\"cool\"/>")
      .replace("8)", "<img src=\"cool\"/>") 
      .replace("8-)", "<img src=\"cool\"/>")
      .replace("(cool)", "<img src=\"cool\"/>")
      // smug
      .replace(":&gt;", "<img src=\"smug\"/>") 
      .replace(":-&gt;", "<img src=\"smug\"/>")
      // pirate
      .replace(":pirate:", "<img src=\"pirate\"/>")
      .replace("(arr)", "<img src=\"pirate\"/>") 
      .replace("(arrr)", "<img src=\"pirate\"/>")
      .replace("(pirate)", "<img src=\"pirate\"/>")
      .replace("P)", "<img src=\"pirate\"/>")
      // wink
      .replace(";)", "<img src=\"wink\"/>") 
      .replace(";-)", "<img src=\"wink\"/>")
      .replace("(wink)", "<img src=\"wink\"/>")
      // tongue
      .replace(":P", "<img src=\"tongue\"/>") 
      .replace(":-P", "<img src=\"tongue\"/>")
      .replace(":p", "<img src=\"tongue\"/>") 
      .replace(":-p", "<img src=\"tongue\"/>")
      // wink_tongue
      .replace(";P", "<img src=\"wink_tongue\"/>") 
      .replace(";-P", "<img src=\"wink_tongue\"/>")
      .replace(";p", "<img src=\"wink_tongue\"/>") 
      .replace(";-p", "<img src=\"wink_tongue\"/>")
      // confused
      .replace(":S", "<img src=\"confused\"/>") 
      .replace(":-S", "<img src=\"confused\"/>")
      .replace(":s", "<img src=\"confused\"/>") 
      .replace(":-s", "<img src=\"confused\"/>")
      .replace(":?", "<img src=\"confused\"/>") 
      .replace(":-?", "<img src=\"confused\"/>")
      // kiss
      .replace(":*", "<img src=\"kiss\"/>")
      .replace(":-*", "<img src=\"kiss\"/>")
       // angry
      .replace("&gt;:o", "<img src=\"angry\"/>") 
      .replace("&gt;:O", "<img src=\"angry\"/>")
      .replace("&gt;:-o", "<img src=\"angry\"/>") 
      .replace("&gt;:-O", "<img src=\"angry\"/>")
       // yikes
      .replace(":o", "<img src=\"yikes\"/>") 
      .replace(":O", "<img src=\"yikes\"/>")
      .replace(":-o", "<img src=\"yikes\"/>")
      .replace("(eek)", "<img src=\"yikes\"/>")
      .replace("(shock)", "<img src=\"yikes\"/>") 
      .replace("(yikes)", "<img src=\"yikes\"/>")
       // emo
      .replace("//:|", "<img src=\"emo\"/>") 
      .replace("(emo)", "<img src=\"emo\"/>")
       // neutral
      .replace(":|", "<img src=\"neutral\"/>") 
      .replace(":-|", "<img src=\"neutral\"/>")
      .replace("(neutral)", "<img src=\"neutral\"/>")
       // disappoint
      .replace(":T", "<img src=\"disappoint\"/>") 
      .replace(":-T", "<img src=\"disappoint\"/>")
       // oops
      .replace(":x", "<img src=\"oops\"/>") 
      .replace(":X", "<img src=\"oops\"/>") 
      .replace(":-X", "<img src=\"oops\"/>") 
      .replace(":-x", "<img src=\"oops\"/>")
       // mad
      .replace("&gt;&gt;:(", "<img src=\"mad\"/>") 
      .replace("&gt;:(", "<img src=\"mad\"/>") 
      .replace("&gt;&gt;:-(", "<img src=\"mad\"/>") 
      .replace("&gt;:-(", "<img src=\"mad\"/>") 
      .replace("X(", "<img src=\"mad\"/>") 
      .replace("X-(", "<img src=\"mad\"/>") 
      .replace("x(", "<img src=\"mad\"/>") 
      .replace("x-(", "<img src=\"mad\"/>") 
      .replace("(mad)", "<img src=\"mad\"/>")
       // monkey
      .replace(":(|)", "<img src=\"monkey\"/>") 
      .replace("(m)", "<img src=\"monkey\"/>") 
      .replace("8(|)", "<img src=\"monkey\"/>")
       // sad
      .replace(":(", "<img src=\"sad\"/>") 
      .replace(":-(", "<img src=\"sad\"/>") 
      .replace("(sad)", "<img src=\"sad\"/>") 
       // happy_tear
      .replace(":'D", "<img src=\"happy_tear\"/>")
       // upset
      .replace(":&lt;", "<img src=\"upset\"/>") 
      .replace(":-&lt;", "<img src=\"upset\"/>")
       // hmm2
      .replace(":\\", "<img src=\"hmm2\"/>") 
      .replace(":-\\", "<img src=\"hmm2\"/>")
       // hmm
      .replace("(hmm)", "<img src=\"hmm\"/>")
       // rapper
      .replace("(rapper)", "<img src=\"rapper\"/>")
       // ninja
      .replace("(ninja)", "<img src=\"ninja\"/>")
       // panda
      .replace("(panda)", "<img src=\"panda\"/>")
       // angry
      .replace("(angry)", "<img src=\"angry\"/>")
       // cry
      .replace(":'(", "<img src=\"cry\"/>") 
      .replace("(cry)", "<img src=\"cry\"/>")
       // liar
      .replace("(liar)", "<img src=\"liar\"/>") 
      .replace(":^o", "<img src=\"liar\"/>") 
      .replace(":^O", "<img src=\"liar\"/>")
       // loser
      .replace("(loser)", "<img src=\"loser\"/>") 
      .replace("L-)", "<img src=\"loser\"/>")      
       // love
      .replace("(love)", "<img src=\"love\"/>") 
      .replace("(L)", "<img src=\"love\"/>") 
      .replace("(l)", "<img src=\"love\"/>")
       // nerd
      .replace("(nerd)", "<img src=\"nerd\"/>") 
      .replace(":-B", "<img src=\"nerd\"/>") 
      .replace(":B", "<img src=\"nerd\"/>") 
      .replace(":-b", "<img src=\"nerd\"/>") 
      .replace(":b", "<img src=\"nerd\"/>")
       // omg
      .replace("(O_O)", "<img src=\"omg\"/>") 
      .replace("(O.O)", "<img src=\"omg\"/>")
       // roll
      .replace("(roll)", "<img src=\"roll\"/>") 
      .replace("(rolleyes)", "<img src=\"roll\"/>")
       // rose
      .replace("(r)", "<img src=\"rose\"/>") 
      .replace("@};-", "<img src=\"rose\"/>")
       // sick
      .replace("(sick)", "<img src=\"sick\"/>") 
      .replace(":-&amp;", "<img src=\"sick\"/>") 
      .replace("+o(", "<img src=\"sick\"/>")
       // sleepy
      .replace("(sleepy)", "<img src=\"sleepy\"/>") 
      .replace("|-)", "<img src=\"sleepy\"/>")
       // soccer
      .replace("(so)", "<img src=\"soccer\"/>")
       // star
      .replace("(*)", "<img src=\"star\"/>")
       // unlove
      .replace("(unlove)", "<img src=\"unlove\"/>") 
      .replace("(U)", "<img src=\"unlove\"/>") 
      .replace("(u)", "<img src=\"unlove\"/>")
       // nerdpirate
      .replace("(nerdpirate)", "<img src=\"nerdpirate\"/>")
       // oogly
      .replace("(o.O)", "<img src=\"oogly\"/>") 
      .replace("(O.o)", "<img src=\"oogly\"/>")
       // tarepanda
      .replace("(tarepanda)", "<img src=\"tare\"/>")
       // r2d2
      .replace("(r2d2)", "<img src=\"r2d2\"/>")
       // sadpanda
      .replace("(sadpanda)", "<img src=\"sadpanda\"/>");
  }

  /**
   * Used only in getDrawable to reach the AssetManager; it is set once by the constructor and
   * never changed.
   */
  private Context mContext;
  
  /**
   * The context is stored as given and nothing is opened yet, so a bad context only shows up when
   * getDrawable first runs.
   */
  public EmoticonImageGetter(Context context) {
    mContext = context;
  }

  /**
   * Html.fromHtml calls this for each img tag it meets, passing the raw src value. It builds an
   * asset path from src, decodes the GIF into a Drawable and sizes it to the image's own pixels.
   * When the asset cannot be opened it logs the reason and returns null, and the caller decides
   * how to show that tag.
   */
  @Override
  public Drawable getDrawable(String src) {
    // The src is used as-is between a fixed folder and extension. For example, src "big_smile"
    // becomes "emoticons/big_smile.gif", and src "tare", emitted for (tarepanda), becomes
    // "emoticons/tare.gif".
    String filename = "emoticons/" + src + ".gif";
    InputStream inputStream;
    try {
      // AssetManager.open throws IOException when no asset has that path, for instance when a src
      // has no GIF behind it.
      inputStream = mContext.getAssets().open(filename);
    } catch (IOException e) {
      // The full path and the exception message are logged, so a missing or misnamed asset can be
      // traced back to its src.
      Log.e(getClass().getName(), "Could not open emoticon '" + filename + "': " + e.getMessage());
      return null;
    }
    // The path is passed as the Drawable's source name. Decoding consumes the stream here, so the
    // stream can be closed right after.
    Drawable d = Drawable.createFromStream(inputStream, filename);
    // The stream is closed once the Drawable exists. A failure to close is swallowed because the
    // image is already decoded and can still be returned.
    try {
      inputStream.close();
    } catch (IOException e) {
    }
    // A new Drawable has empty bounds, and the text span that shows it takes its size from those
    // bounds, so without this line the emoticon would take up no space. Using the intrinsic width
    // and height draws each GIF at its own size; for example, a 19 by 19 image gets bounds (0, 0,
    // 19, 19).
    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
    return d;
  }

}
