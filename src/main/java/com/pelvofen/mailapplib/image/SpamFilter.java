/*
 * Builds a spam/ham text classifier from stored mail and scores new text with it. Construction
 * runs reload, which resets the classifier and trains it on built-in spam phrase lists and two
 * sample letters. Reload then walks one cursor over the messages provider three times: once to
 * count labelled rows, once to train rows with spam_status 4 as spam, and once to train rows with
 * status 8 as ham. Only after that does it finish training. Each trained message is rebuilt from
 * its reply-to column and its decrypted subject and body. refreshIfChanged retrains only when the
 * labelled-row count has moved, classify lowercases text and returns the classifier's score, and
 * three static helpers report whether a string holds a character from given Unicode blocks.
 */
package com.pelvofen.mailapplib.image;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.ewhiz.crypto.CredentialCipher;
import com.pelvofen.mailapplib.provider.ProviderUris;
import com.maxlabmobile.classifier.SpamClassifier;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/**
 * This class reads messages from the database and tries
 * to classify them between spam and ham.
 */
public class SpamFilter {
	/**
	 * Tag for the info messages logged when the built-in training texts are added; it is the fully
	 * qualified class name.
	 */
	private static final String LOG_TAG = SpamFilter.class.getName();

	/**
	 * Kept to reach the content resolver for the messages provider, and passed to the cipher
	 * helper when subjects and bodies are decrypted.
	 */
	private final Context context;
	/**
	 * One classifier instance lives as long as the filter; reload resets and retrains it in place
	 * rather than replacing it, so classify always works on the same object.
	 */
	private final SpamClassifier classifier =
							    new SpamClassifier();
	/**
	 * Number of rows whose spam_status is 4 or 8 at the last check, so it counts both spam and ham
	 * labels; refreshIfChanged compares against it. It stays 0 if reload fails before the count is
	 * taken.
	 */
	private int spamCount = 0;

	/**
	 * Create a spam classifier.
	 */
	public SpamFilter(final Context context) {
		// The context has to be set before reload runs, since reload queries the provider through
		// it.
		this.context = context;

		// Training runs eagerly here, so building a filter performs a provider query and trains on
		// every labelled message on the calling thread.
		reload();
	}

	/**
	 * Rebuilds the model from scratch in a fixed order: reset first, then the built-in texts, then
	 * the labelled messages, and finishTraining last, so the model is finalised only after all
	 * input has been added.
	 */
	@SuppressWarnings("PMD.DataflowAnomalyAnalysis")
	private void reload() {
		// Declared outside the try so the finally block can close it even when an exception is
		// thrown part way through.
		Cursor cursor = null;
		try {
			// Without this reset, each reload would add the same built-in texts and messages again
			// on top of the earlier counts.
			classifier.reset();
			trainOnSpamPhrases();
			trainOnLetters();
			// A single cursor over every message is shared by the count and both training passes;
			// each pass rewinds it to before the first row, so no pass depends on where the
			// previous one left it.
			cursor = context.getContentResolver().query(
					ProviderUris.MESSAGES_URI, null, null, null, null);
			// Passing the open cursor makes countSpam reuse it and leave it open; it is closed
			// only in this method's finally block.
			spamCount = countSpam(cursor);
			// Unlike countSpam, the training passes need a non-null cursor; if the query returned
			// null, the exception from this call lands in the catch below and the later steps are
			// not run.
			trainSpamMessages(cursor);
			// Ham is trained after spam from the same rows; the two passes never overlap because
			// each status goes to only one of them.
			trainHamMessages(cursor);
			// Reached only when every earlier step returned normally.
			classifier.finishTraining();
		} catch (final Exception e) {
			// Any exception from the query or training is printed rather than rethrown, so the
			// constructor and refreshIfChanged return normally; steps after the failing one are
			// skipped.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Refresh the classifier if there's a new item recently added with a different status.
	 */
	public void refreshIfChanged() {
		// Passing null makes countSpam run and close its own query, because no cursor from reload
		// is open at this point.
		final int currentSpamCount = countSpam(null);
		// Rows with status 4 and status 8 are both counted, so only a change in the number of
		// labelled rows triggers retraining; a row moved from one label to the other leaves the
		// total unchanged and is not seen. For example, a stored count of 3 against a current
		// count of 5 calls reload.
		if (spamCount != currentSpamCount) {
			reload();
			// reload already stores its own count; this overwrites it with the value read before
			// the reload, which also records the new count when reload failed before counting.
			spamCount = currentSpamCount;
		}
	}

	/**
	 * Take a string and output a score indicating how likely it is spam.
	 * @param text Text to check for spam
	 * @return Spam score of this text
	 */
	public double classify(final String text) {
		// Text is lowercased to match the lowercase built-in phrase lists. A null text throws
		// NullPointerException here, before the try, so it is not turned into a zero score.
		final Reader reader = new StringReader(text.toLowerCase());
		try {
			// The finally block still runs after this return, closing the reader before the score
			// reaches the caller.
			return classifier.classify(reader);
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only when classification throws; the caller then gets 0.0, the same value as a
		// genuine zero score.
		return 0.0;
	}

	/**
	 * Scans char by char and stops at the first match. Only three ideograph blocks are checked, so
	 * kana, hangul and CJK punctuation do not count, and an empty string gives false. For example,
	 * "ab中" returns true at index 2.
	 */
	@SuppressWarnings("PMD.AvoidDeeplyNestedIfStmts")
	public static boolean containsCjk(final String text) {
		// The length is read once into a loop variable; a String can't change during the scan.
		for (int i = 0, length = text.length(); i < length; i+= 1) {
			// Each UTF-16 char is looked up on its own, so a surrogate pair is seen as two
			// surrogate chars rather than as one code point.
			final Character.UnicodeBlock block = Character.UnicodeBlock.of(text.charAt(i));
			if (Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS.equals(block)
					|| Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS.equals(block)
					|| Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A.equals(block)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same early-exit scan as containsCjk, matching any of six blocks: the main Arabic block, its
	 * supplement, extended-A, both presentation-form blocks, and the Old Turkic block. Empty input
	 * returns false.
	 */
	public static boolean containsArabic(final String text) {
		for (int i = 0, length = text.length(); i < length; i+= 1) {
			// As in containsCjk, the block is taken per char, not per code point.
			final Character.UnicodeBlock block = Character.UnicodeBlock.of(text.charAt(i));
			if (Character.UnicodeBlock.ARABIC.equals(block)
					|| Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_A.equals(block)
					|| Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_B.equals(block)
					|| Character.UnicodeBlock.ARABIC_SUPPLEMENT.equals(block)
					|| Character.UnicodeBlock.ARABIC_EXTENDED_A.equals(block)
					|| Character.UnicodeBlock.OLD_TURKIC.equals(block)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Detects whether the string contains any Cyrillic char.
	 * @param text text to check
	 * @return true - contains Cyrillic chars, false - there is no Cyrillic char in the string
	 */
	public static boolean containsCyrillic(final String text) {
		// Only the basic Cyrillic block is matched, so a string whose only Cyrillic letters come
		// from the supplement or extended blocks returns false. Empty input returns false.
		for (int i = 0, length = text.length(); i < length; i+= 1) {
			final Character.UnicodeBlock block = Character.UnicodeBlock.of(text.charAt(i));
			if (Character.UnicodeBlock.CYRILLIC.equals(block)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts rows whose spam_status is 4 or 8, the two labels the training passes use. A cursor
	 * passed in is reused and left open; with null, the method runs its own query and owns that
	 * cursor.
	 */
	private int countSpam(final Cursor cursor) {
		Cursor mailCursor = cursor;
		boolean doClose = false;
		if (mailCursor == null) {
			mailCursor = context.getContentResolver().query(
					ProviderUris.MESSAGES_URI, null, null, null, null, null);
			// Records ownership so the finally block closes only a cursor this method opened,
			// never the one reload still needs for training.
			doClose = true;
		}
		try {
			// Starts at zero, so a null or empty result yields 0.
			int count = 0;
			// A null cursor from the query and an empty table both give 0 without touching the
			// cursor.
			if (mailCursor != null && mailCursor.getCount() > 0) {
				// Rewinds to before the first row so moveToNext starts at row 0 even if the shared
				// cursor was already moved.
				mailCursor.moveToPosition(-1);
				while (mailCursor.moveToNext()) {
					final int status =
							mailCursor.getInt(mailCursor.getColumnIndex("spam_status"));

					// Status 4 is trained as spam and 8 as ham elsewhere in this class; other
					// statuses are neither counted nor trained. For example, rows with statuses 4,
					// 0, 8, 4 give a count of 3.
					if (status == 4 || status == 8) {
						count += 1;
					}
				}
			}
			// The finally block runs after this value is computed, so an owned cursor is closed
			// before the count reaches the caller.
			return count;
		} finally {
			if (doClose && mailCursor != null) {
				mailCursor.close();
			}
		}
	}

	/**
	 * Gives the ham side at least one document even when no stored message has status 8, since the
	 * phrase lists feed only the spam side.
	 */
	private void trainOnLetters() {
		Log.i(LOG_TAG, "Adding baked spam");
		// Both readers start null so the finally block can tell which ones were created.
		Reader ham = null, spam = null;
		try {
			// Trained once per reload, unlike the phrase lists, which go in five times.
			ham = new StringReader("An open letter is a letter that is intended to be read by a wide audience, or a letter intended for an individual, but that is nonetheless widely distributed intentionally.[1]\n\nOpen letters usually take the form of a letter addressed to an individual but provided to the public through newspapers and other media, such as a letter to the editor or blog.[2] Especially common are critical open letters addressed to political leaders.\n\nCurrently there are very few sites solely specialising in publishing open letters. However, there are community sites where visitors can publish their own letters and promote them to a wider audience.[3] Sociological or historical research on open letters are also not found, although sociologists and historians have written open letters.[4] Recently, a professor of anthropology at Vidyasagar University in India has written a comprehensive article on open letter.[5]\n\nLetters patent are another form of open letter in which a legal document is both mailed to a person by the government, and publicized so that all are made aware of it. Open letters can also be addressed directly to a group rather than any individual.");
			spam = new StringReader("Hi babe, I don't know why I am writing this, because I really hope that this letter never gets to you, because if it does that means I am dead. It also means I never had time to show you just how much I really did love you.\nYou have shown me what love is and what it feels like to be loved. Every time you kissed me and our lips touched so softly, I could feel it. I got the same magical feeling as our first kiss. I could feel it when our hearts get so close they are beating as one.\nYou are the beat of my heart, the soul in my body; you are me, because without you I am nothing. I love you, Clara, you are my girlfriend, my fianc\u00e9e and my best friend.\nYou are the person I know I could turn to when I needed help - you are the person I looked at when I needed to smile and you are the person I went to when I needed a hug. When I am away, it is like I have left my soul at your side.\nYou have shown me how to live and you have shown me how to be truly happy. I want you to know that every time I smile, you have put it there. You make me smile when others can't, you make me feel warm when I am cold.\nYou have shown me so much love and so much more. I want you to know how much you mean to me. You are my whole world and I love you with all my heart. You are my happiness.\nEvery night I spent away I had a photo of you on my headboard. Each night I would go to bed, kiss my fingers then touch your face.\nI put the photo over my bed so you could look over me as I slept. Well, now it is my turn to look over you as you sleep and keep you safe in your dreams. I will always be looking over you to make sure you're safe.\nClara, I want to say something and I mean this more than I ever did before. You were the love of my life, the girl of my dreams. Just because I have passed away does not mean I am not with you. I'll always be there looking over you, keeping you safe.\nSo whenever you feel lonely, just close your eyes and I'll be there, right by your side.\nLove always and for ever, Sam\n");

			// The open letter adds to the ham side of the model, the love letter to the spam side.
			classifier.trainHam(ham);
			// Runs only if trainHam returned normally; a failure there skips the spam sample.
			classifier.trainSpam(spam);
		} catch (final IOException e) {
			// An IOException from either training call is printed, and the method returns normally
			// after the finally block closes the readers.
			e.printStackTrace();
		} finally {
			try {
				if (ham != null) {
					ham.close();
				}
				if (spam != null) {
					spam.close();
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Trains three fixed lowercase phrase texts as spam documents and repeats the whole set five
	 * times, so each text enters the model five times and its tokens weigh five times as much as a
	 * single message.
	 */
	private void trainOnSpamPhrases() {
		Log.i(LOG_TAG, "Adding baked spam");
		// With 5 rounds and 3 texts per round, 15 spam documents come from these lists before any
		// stored message is trained.
		for (int i = 0; i < 5; i += 1) {
			// A fresh reader is built for each text in each round, because a reader read to its
			// end yields nothing more.
			Reader reader = null;
			try {
				reader = new StringReader("this isn\u2019t a scam earn per week mail in order form reverses\n"+
						"#1 easy terms maintained reverses aging\n"+
						"$$$ eliminate bad credit make $ risk free\n"+
						"\u2018hidden\u2019 assets eliminate debt make money rolex\n"+
						"100% free email harvest marketing round the world\n"+
						"100% satisfied email marketing marketing solutions s 1618\n"+
						"4u expect to earn mass email safeguard notice\n"+
						"50% off explode your business medicine sale\n"+
						"accept credit cards extra income medium sales\n"+
						"acceptance f r e e meet singles sample\n"+
						"access fantastic deal member satisfaction\n"+
						"accordingly fast cash member stuff satisfaction guaranteed\n"+
						"act now fast viagra delivery message contains save $\n"+
						"act now! financial freedom message contains disclaimer save big money\n"+
						"act now! don\u2019t hesitate! financially independent million save up to\n"+
						"ad for free million dollars score with babes\n"+
						"additional income for instant access miracle search engine listings\n"+
						"addresses on cd for just $ (some amount) mlm search engines\n"+
						"affordable for just $9.95 money section 301\n"+
						"all natural for only money back see for yourself\n"+
						"all new for you money making sent in compliance\n"+
						"amazing form month trial offer serious cash\n"+
						"amazing stuff free more internet traffic serious only\n"+
						"apply now free access mortgage shopper\n"+
						"apply online free cell phone mortgage rates shopping spree\n"+
						"as seen on free consultation multi level marketing sign up free today\n"+
						"auto email removal free consultation multi-level marketing social security number\n"+
						"avoid free dvd name brand solution\n"+
						"avoid bankruptcy free gift never special promotion\n"+
						"bargain free grant money new customers only stainless steel\n"+
						"be amazed free hosting new domain extensions stock alert\n"+
						"be your own boss free info nigerian stock disclaimer statement\n"+
						"being a member free installation no age restrictions stock pick\n"+
						"beneficiary free instant no catch stop\n"+
						"best price free investment no claim forms stop snoring\n"+
						"beverage free leads no cost strong buy\n"+
						"big bucks free membership no credit check stuff on sale\n"+
						"bill 1618 free money no disappointment subject to cash\n"+
						"billing address free offer no experience subject to credit\n"+
						"billion free preview no fees subscribe\n"+
						"billion dollars free priority mail no gimmick success\n"+
						"bonus free quote no hidden supplies are limited\n"+
						"brand new pager free sample no inventory take action now\n"+
						"bulk email free trial no investment hidden charges\n"+
						"buy free website no medical exams prizes\n"+
						"buy direct freedom no middleman teen\n"+
						"buying judgements friend no obligation tells you it\u2019s an ad\n"+
						"buying judgments full refund no purchase necessary terms and conditions\n"+
						"cable converter get no questions asked the best rates\n"+
						"call get it now no selling the following form\n"+
						"online pharmacy\n"+
						"call free get out of debt no strings attached they keep your money \u2013 no refund\n"+
						"call now get paid no-obligation they\u2019re just giving it away\n"+
						"calling creditors get started now not intended this isn\u2019t junk\n"+
						"cancel at any time gift certificate notspam this isn\u2019t spam\n"+
						"cannot be combined with any other offer give it away now this won\u2019t last\n"+
						"can\u2019t live without giving away now only thousands\n"+
						"cards accepted great offer obligation time limited\n"+
						"cash guarantee off shore trial\n"+
						"cash bonus guaranteed offer undisclosed recipient\n"+
						"cashcashcash have you been turned down? offer expires university diplomas\n"+
						"casino hello once in lifetime unlimited\n"+
						"celebrity here one hundred percent free unsecured credit\n"+
						"cell phone cancer scam hidden one hundred percent guaranteed unsecured credit/debt\n"+
						"cents on the dollar hidden assets one time unsecured debt\n"+
						"certified hidden charges one time mailing unsolicited\n"+
						"chance home online biz opportunity unsubscribe\n"+
						"cheap home based online degree urgent\n"+
						"check home employment online marketing us dollars\n"+
						"check or money order homebased business online pharmacy vacation\n"+
						"claims human growth hormone only vacation offers\n"+
						"claims not to be selling anything if only it were that easy only $ valium\n"+
						"claims to be in accordance with some spam law important information regarding open viagra\n"+
						"claims to be legal in accordance with laws opportunity viagra and other drugs\n"+
						"clearance income opt in vicodin\n"+
						"click income from home order visit our website\n"+
						"click below increase sales order now wants credit card\n"+
						"click here increase traffic order shipped by warranty\n"+
						"click to remove increase your sales order status we hate spam\n"+
						"collect incredible deal order today we honor all\n"+
						"collect child support info you requested orders shipped by web traffic\n"+
						"compare information you requested outstanding values weekend getaway\n"+
						"compare rates instant passwords weight loss\n"+
						"compete for your business insurance pennies a day what are you waiting for?\n"+
						"confidentially on all orders internet market per day while supplies last\n"+
						"congratulations internet marketing per week while you sleep\n"+
						"consolidate debt and credit investment performance who really wins?\n"+
						"consolidate your debt investment decision phone why pay more?\n"+
						"copy accurately it\u2019s effective please read wife\n"+
						"copy dvds it\u2019s effective potential earnings will not believe your eyes\n"+
						"cost join millions pre-approved win\n"+
						"costs join millions of americans price winner\n"+
						"credit laser printer prices winner\n"+
						"credit bureaus leave print form signature winning\n"+
						"credit card offers legal print out and fax won\n"+
						"cures baldness life priority mail work at home\n"+
						"deal life insurance prize work from home\n"+
						"dear [email/friend/somebody] lifetime prizes xanax\n"+
						"diagnostics limited time problem you are a winner!\n"+
						"dig up dirt on friends limited time offer produced and sent out you have been selected\n"+
						"direct email limited time only profits you\u2019re a winner!\n"+
						"direct marketing loans promise you your income\n"+
						"discount long distance phone offer pure profits you\u2019re a winner!\n"+
						"do it today lose quote \n"+
						"don\u2019t delete lose weight quotes \n"+
						"don\u2019t hesitate lose weight spam real thing \n"+
						"dormant lower interest rate refinance \n"+
						"double your lower interest rates refinance home \n"+
						"double your income lower monthly payment refinanced home  \n"+
						"drastically reduced lower your mortgage rate removal instructions  \n"+
						"earn lowest insurance rates remove  \n"+
						"earn $ lowest price removes wrinkles  \n"+
						"earn extra cash luxury car reserves the right");
				classifier.trainSpam(reader);

			} catch (final IOException e) {
				e.printStackTrace();
				// A failed training call ends all remaining rounds, not just the current text; the
				// finally block below still closes this round's reader first.
				break;
			} finally {
				try {
					if (reader != null) {
						reader.close();
					}
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}

			// Cleared before the second text so the finally block below refers only to the reader
			// made in this step.
			reader = null;
			try {
				reader = new StringReader("4u claims you are a winner for instant access\n"+
						"accept credit cards claims you registered with some kind of partner for just $ (some amt)\n"+
						"act now! don\u2019t hesitate! click below free access\n"+
						"additional income click here link free cell phone\n"+
						"addresses on cd click to remove free consultation\n"+
						"all natural click to remove mailto free dvd\n"+
						"amazing compare rates free grant money\n"+
						"apply online compete for your business free hosting\n"+
						"as seen on confidentially on all orders free installation\n"+
						"auto email removal congratulations free investment\n"+
						"avoid bankruptcy consolidate debt and credit free leads\n"+
						"be amazed copy accurately free membership\n"+
						"be your own boss copy dvds free money\n"+
						"being a member credit bureaus free offer\n"+
						"big bucks credit card offers free preview\n"+
						"bill 1618 cures baldness free priority mail\n"+
						"billing address dear email free quote\n"+
						"billion dollars dear friend free sample\n"+
						"brand new pager dear somebody free trial\n"+
						"bulk email different reply to free website\n"+
						"buy direct dig up dirt on friends full refund\n"+
						"buying judgments direct email get it now\n"+
						"cable converter direct marketing get paid\n"+
						"call free discusses search engine listings get started now\n"+
						"call now do it today gift certificate\n"+
						"calling creditors don\u2019t delete great offer\n"+
						"can\u2019t live without drastically reduced guarantee\n"+
						"cancel at any time earn per week have you been turned down?\n"+
						"cannot be combined with any other offer easy terms hidden assets\n"+
						"cash bonus eliminate bad credit home employment\n"+
						"cashcashcash email harvest human growth hormone\n"+
						"casino email marketing if only it were that easy\n"+
						"cell phone cancer scam expect to earn in accordance with laws\n"+
						"cents on the dollar fantastic deal increase sales\n"+
						"check or money order fast viagra delivery increase traffic\n"+
						"claims not to be selling anything financial freedom insurance\n"+
						"claims to be in accordance with some spam law find out anything investment decision\n"+
						"claims to be legal for free it's effective\n"+
						"join millions of americans no questions asked reverses aging\n"+
						"laser printer no selling risk free\n"+
						"limited time only no strings attached round the world\n"+
						"long distance phone offer not intended s 1618\n"+
						"lose weight spam off shore safeguard notice\n"+
						"lower interest rates offer expires satisfaction guaranteed\n"+
						"lower monthly payment offers coupon save $\n"+
						"lowest price offers extra cash save big money\n"+
						"luxury car offers free (often stolen) passwords save up to\n"+
						"mail in order form once in lifetime score with babes\n"+
						"marketing solutions one hundred percent free section 301\n"+
						"mass email one hundred percent guaranteed see for yourself\n"+
						"meet singles one time mailing sent in compliance\n"+
						"member stuff online biz opportunity serious cash\n"+
						"message contains disclaimer online pharmacy serious only\n"+
						"mlm only $ shopping spree\n"+
						"money back opportunity sign up free today\n"+
						"money making opt in social security number\n"+
						"month trial offer order now special promotion\n"+
						"more internet traffic order status stainless steel\n"+
						"mortgage rates orders shipped by priority mail stock alert\n"+
						"multi level marketing outstanding values stock disclaimer statement\n"+
						"name brand pennies a day stock pick\n"+
						"new customers only people just leave money laying around stop snoring\n"+
						"new domain extensions please read strong buy\n"+
						"nigerian potential earnings stuff on sale\n"+
						"no age restrictions print form signature subject to credit\n"+
						"no catch print out and fax supplies are limited\n"+
						"no claim forms produced and sent out take action now\n"+
						"no cost profits talks about hidden charges\n"+
						"no credit check promise you \u2026! talks about prizes\n"+
						"no disappointment pure profit tells you it\u2019s an ad\n"+
						"no experience real thing terms and conditions\n"+
						"no fees refinance home the best rates\n"+
						"no gimmick removal instructions the following form\n"+
						"no inventory remove in quotes they keep your money \u2014 no refund!\n"+
						"no investment remove subject they\u2019re just giving it away\n"+
						"no medical exams removes wrinkles this isn\u2019t junk\n"+
						"no middleman reply remove subject this isn\u2019t spam\n"+
						"no obligation requires initial investment university diplomas\n"+
						"no purchase necessary reserves the right unlimited\n"+
						"unsecured credit/debt we honor all will not believe your eyes\n"+
						"urgent weekend getaway winner\n"+
						"us dollars what are you waiting for? winning\n"+
						"vacation offers while supplies last work at home\n"+
						"viagra and other drugs while you sleep you have been selected\n"+
						"wants credit card who really wins? your income\n"+
						"we hate spam why pay more?");
				// Same train, break and close handling as the first text.
				classifier.trainSpam(reader);
			} catch (final IOException e) {
				e.printStackTrace();
				// As with the first text, this leaves the whole loop.
				break;
			} finally {
				try {
					if (reader != null) {
						reader.close();
					}
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
			// Cleared again so the last step in the round starts with its own reader.
			reader = null;
			try {
				// The third text is a single long line; it goes through the same train and close
				// steps as the first two.
				reader = new StringReader("Viagra and other drugs, like Xanax, Valium and Celebrex online pharmacy get out of debt sexual enhancement online degree or diploma low mortgage rates low insurance rates work from home/be your own boss hot xxx action and porn as seen on oprahxarelto or rivaroxaban opdivo or  nivolumab eylea or aflibercept avastin or bevacizumab herceptin or trastuzumab enbrel or etanercept keytruda or pembrolizumab revlimid or lenalidomide eliquis or apixaban humira or adalimumab amateurs verified amamteurs pusy licking cunt licking cunnilgus creampie solo male creampie gay male creampie handsome malemuscle male lesbians lesbo dykesgangang group sex swingers ffm mmf double penetration multiple cocks bisexual hardcore rough sex bondage domination submission s&m whips chains floggers threesome big dick big cock milf mature sex old young old/young granny sex granny porn gilf old woman fucking mature women masturabing hand job anal sexass sex booty sex ebony sex black sex hantai cartoon sex big tits big boobs great tits huge tits small tits flat chested shapely tits transgender tranny transexual shemale ladyboy dominatrix mistress domme kinky sex bbw big womenverified couples tattooed women cosplay red headfemboy sissy boy cum inside small dick bareback twink daddy sex straight guys bisexual guys gay guys fingering popular wth women scissoring lesbians scissoring lesbian 69 muscular men bisexual male double penetration thereesome foursome fivesome sixsome gangbangs gangbanging gangbanged british cougar eating pussy deepthroat cum mouth amateur milf lesbian tribbing anime sex massage sex big ass ebony big ass black pov lesbian strapon german femdom asmr bdsm dildo butt plug ball gag foot fetish zilv gudel william seed austin wolf joey mills rocco steele armond rizzo diego sans colby keller johnny rapid rafael alencar stormy daniels lana rhoades miah kalifa rikey reid abella danger brandi love jordi el nino polla mia malkova kim kardashian nicole aniston adriana chechik lisa ann angela white alexis texas lena paul lela star leolulu dillon harper ava adams elsa jean kimmy granger jordiel nino polla alex adams owen gray johnny sins james deen mark rockwellrocco siffredi ricky johson manuel ferrara mandingo anotonio mallorca juan el caballo loco nacho vidal bruce venture littlereislin solazola nofacegirl kinkycouple111misslexa behindthemaskk eva elfie tinna_angel bedgasm themagicmuffin luxurygirl comerzz amadani mini_diva mihanika69 notsoamateur yinyleonmia queen marcelinabadir ambai university american international university of management and technologyamerican university of asturias auberdeen university cambridge international university canyon college columbia pacific university communion of saints seminary concordia college and university crown college dublin metropolitan university earthnet institute european university of ireland firelake university foundation university frederick taylor international university glencullen university glenford university refinance your home refinance your car refinance your house sell your house we buy houses protect yourself refinancing a mortgage home equity loans lines of credit cash-out refinance we pay cash corona insurance covid-19 insurance car insurance home insurance house insurance do you have enough insurance? are you insured are you under insured lose your homefire damaage collection agency held liable lose your job does your family have enough your loved ones enough life insurance who will cover the cost your funeral baldness hairloss treatment hairloss products erectile dysfunction adult plesure dap\u1f40xetine lonely women \u0117rections sexpartner cialis d\u1f00poxetine for all occasions find your match cial\u00ees dapoxeti\u0274e lev\u0209tra super dis\u0109ount beautiful single women bost your immunity dapox\u04d7tine viag\u027da viril\u00eety p\u0209lls fem\u0251le \u2185ialis ere\u010dtion uroxatral guaanteed to be accepted obtaining credit free shipping clomid vi\u0201gra 180 p\u026alls 120 p\u026alls 60 p\u026alls 180 pills 120 pills 60 pills f\u0275mal\u0115 \u0109ialis 10m\u01f5 180 p\u012flls 120 p\u0268lls 50m\u01f5 270 \u1d18ills 40\u1e41g + 60 \u1e43g20m\u01f5 coupon code \u04abialis 2.5m\u011d 270 p\u020blls ciali\u1e69 your bonus coupon your trusted source he\ua7a7bal v\u1fd1agra viagr\u01ce 130m\u01f5 120 \u13e2ills viagr\u01ce 130m\u01f5 120 \u13e2ills f\u212ema\u1d0ce \u2185ialis soft 10\u1e41g vi\u04d1gra 120\u1e41g 90 \u0440ill viagr\u1f00 with duloxetine 100m\u011f proscar 5m\u0123 180 \u0440ills ciali\u1e63 soft 40m\u011f 180 pi\u1d0c\u1d0cs \u1e1fem\u0227le c\u1f30alis soft 10\u043cg 120 p\u1fd1lls fincar brand 5m\u01f5 180 pi\u029f\u029fs via\u01e5ra with fluoxetine v\u1fd0agra with d\u1f00poxetine 50\u043cg viagr\u0227 with dapoxet\u1f30ne 100m\u011f viagr\u1f00 soft 50m\u01e7 240 p\u0269llsapple id locked \u1e37evitra 10m\u0121 30 \u13e2ill fem\u0203le cial\u0209s soft 10\u1e43g 90 p\u1fd1lls fe\u1e3fale cial\u0129s soft 10\u043cg 90 p\u03aflls viag\u0159a 200m\u01f5 60 pi\u029f\u029fs cial\u1f76s with dapoxeti\u0274e 20m\u1e21 plea\u015be your partner please your partner \ua749evitra 10\u043cg 90 p\u012flls tadapox brand 20m\u0261 fe\u1d0dale via\u01f5ra 100m\u011d 30 p\u03aflls ci\u0251lis soft 40m\u01e5 60 \u01bfillssildigra 100m\u0123 sildalis brand 100m\u0121");
				classifier.trainSpam(reader);
			} catch (final IOException e) {
				e.printStackTrace();
				// As with the first two texts, this leaves the whole loop.
				break;
			} finally {
				try {
					if (reader != null) {
						reader.close();
					}
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Trains every row with spam_status 4 as a spam document, in cursor order. The cursor has to
	 * be non-null; it is rewound first and left after the last row.
	 */
	private void trainSpamMessages(final Cursor cursor) {
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			final int status = cursor.getInt(cursor.getColumnIndex("spam_status"));
			// Only status 4 counts as spam here; status 8 rows are left for trainHamMessages, and
			// all other statuses are skipped.
			if (status == 4) {
				// Each row becomes text in formatMessage's layout, so the From and Subject header
				// words are trained along with the body.
				final String text = readMessage(cursor);
				final Reader reader = new StringReader(text);
				try {
					classifier.trainSpam(reader);
				} catch (final IOException e) {
					// A failure on one message is printed and the loop moves on to the next row,
					// unlike the built-in phrase rounds, which stop.
					e.printStackTrace();
				} finally {
					try {
						// Closed for every row, including one whose training threw.
						reader.close();
					} catch (final IOException e) {
						e.printStackTrace();
					}
				}
			}

		}
	}

	/**
	 * Mirror of trainSpamMessages for status 8 rows, sent to the ham side. It rewinds the same
	 * shared cursor, which trainSpamMessages left after its last row.
	 */
	private void trainHamMessages(final Cursor cursor) {
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			final int status = cursor.getInt(cursor.getColumnIndex("spam_status"));
			// Only status 8 rows feed the ham side; status 4 rows were already trained as spam.
			if (status == 8) {
				final String text = readMessage(cursor);
				final Reader reader = new StringReader(text);
				try {
					// A failure on one row is printed and the loop goes on, as in the spam pass.
					classifier.trainHam(reader);
				} catch (final IOException e) {
					e.printStackTrace();
				} finally {
					try {
						reader.close();
					} catch (final IOException e) {
						e.printStackTrace();
					}
				}
			}

		}
	}

	/**
	 * Builds the text for one row from three columns: replyTo is used as it stands, while data4
	 * and accessoryBody are each passed through the cipher helper's decrypt with the context and a
	 * fixed key string.
	 */
	private String readMessage(final Cursor cursor) {
		final String from = cursor.getString(cursor.getColumnIndex("replyTo"));
		final String encodedSubject =
						cursor.getString(cursor.getColumnIndex("data4"));
		// Defaults to an empty string, so a row whose subject can't be decrypted is still trained,
		// with an empty subject line.
		String subject = "";
		try {
			subject = CredentialCipher.decrypt(context,
							"CIPHER_KEY_PLACEHOLDER", encodedSubject);
		} catch (final Exception e) {
			// Any exception from decrypting is printed and the subject stays empty.
			e.printStackTrace();
		}
		final String encodedBody =
						cursor.getString(cursor.getColumnIndex("accessoryBody"));
		// Same empty default as the subject, so a body that fails to decrypt leaves only the
		// header lines in the trained text.
		String body = "";
		try {
			body = CredentialCipher.decrypt(context,
								"CIPHER_KEY_PLACEHOLDER", encodedBody);
		} catch (final Exception e) {
			// Any exception from decrypting is printed and the body stays empty.
			e.printStackTrace();
		}
		return formatMessage(from, subject, body);
	}

	/**
	 * Joins the header lines and the body. For from "x", subject "Hi" and body "Win", the result
	 * is "From: x\nSubject: Hi\n\nWin". A null value appears as the word null through string
	 * concatenation.
	 */
	private String formatMessage(final String from, final String subject, final String body) {
		return "From: " + from + "\n" +
		       "Subject: " + subject + "\n\n" +
		       body;
	}
}
