/*
 * Runs the game as a MIDlet: the constructor builds a GameCanvas, shows it and starts it on its
 * own thread, since startApp does nothing. The rest of the class offers map decoding, image
 * loading, random numbers, text tables and record-store persistence, and most of it works on that
 * canvas. loadMap reads a packed map resource and decodes one 20x20 grid of 16-bit cells into the
 * canvas's attrMap. Saved data sits in the record store "sot": record 1 holds the hasSave flag and
 * record 2 holds whatever the canvas writes in saveState.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class spook extends MIDlet
{

	/**
	 * Set once in the constructor; loadMap, quit, saveData(1) and loadData(1) all dereference it.
	 */
	public GameCanvas canvas = null;
	/**
	 * Sized and filled on each loadMap call, then set back to null so the whole file is not kept
	 * in memory between maps.
	 */
	private static byte mapData[] = null;
	private static int segmentCount;
	/**
	 * Each row is {start offset, length} of one segment, with offsets running on from the lengths
	 * before it.
	 */
	private static int segments[][] = null;
	/**
	 * Kept as record 1 of "sot". The initial true is what loadData(0) writes back when the store
	 * cannot be read.
	 */
	public boolean hasSave = true;
	/**
	 * Each entry pairs a numeric code string with one line of text, kept in array order.
	 */
	public String dialogues[][] = {
			{"0","欣雨！"},
			{"1","你终于回来了，幻魔正在攻打我们的村子！"},
			{"0","可恶。我们二个一起来保卫村子吧！"},
			{"1","好！"},
			{"1","终于消灭幻魔了。"},
			
			{"0","幻魔为什么要攻击我们村子？"},
			{"1","幻魔王邪恶的爪牙准备伸向世界，而我们村就是连接中原的必经之路。"},
			{"0","这么说，我们的村子很可能再次受到攻击？"},
			{"1","是的。而且攻击将更加猛烈。"},
			{"0","那怎么办？"},
			{"1","自古有个传说，幻魔王曾经也攻击过中原，被拥有四大神兽法力的勇士给击退了。"},
			{"0","四大神兽？"},
			{"1","对，四大神兽！分别是青龙、白虎、朱雀和玄武。"},
			{"0","我们应该如何去寻找这些勇士呢？"},
			{"1","传说中，这四个神兽分别在世界的东南西北四个方向。我们先去找朱雀吧，离我们这里最近。"},
			{"0","好，我们出发吧。"},
			
			{"4","嗯？二个人类？"},
			{"4","好像很好吃的样子！"},
			{"4","对对，我好久没吃过人肉了。"},
			{"0","碰到了我们算你们倒霉，我要为死去的村民报仇！"},
			{"4","好大的口气！也不看看这里站着的是谁？我们可是大名鼎鼎的尸人呀！"},
			{"0","杀的就是你们！"},
			{"4","你们，你们到底是什么人？"},
			{"0","我们是幻魔的克星！"},
			{"4","你们再怎么厉害也没用，我们的幻魔王是最强的！"},
			{"1","情况比我想象的严重，现在到处都是幻魔。"},
			{"0","我们快赶路吧！"},
			
			{"0","姑娘，好样的！"},
			
			{"2","你们是谁？"},
			{"1","你好，他叫佳乾，我叫欣雨。"},
			{"2","我叫梦溪，终于看到人了，你们能帮我么？"},
			{"0","非常乐意！"},
			{"2","幻魔抢走了我的一颗珠子，你们可以帮我一起夺回来么？"},
			{"0","珠子？"},
			{"2","对，就在巫师身上。"},
			{"0","好，这个忙我们帮定了。"},
			
			{"12","获得朱雀珠"},
			{"1","朱雀珠，是朱雀珠。"},
			{"2","干嘛？你在打朱雀珠的主意？"},
			{"1","这个珠子是你的？"},
			{"2","是啊！"},
			{"1","那么你就拥有神兽朱雀的法力？"},
			{"2","对啊，怎么了？"},
			{"1","你就是我们要找的那个人！我们在找寻拥有四大神兽法力的勇士，而你就是其中一个。"},
			{"2","找我？"},
			{"1","现在幻魔王已经觉醒了，他已经向人类发起了进攻。"},
			{"0","所以我们需要你的帮助。"},
			{"2","我？"},
			{"1","是的。"},
			{"2","好吧。"},
			{"1","太好了。"},
			{"0","我们得赶快动身。"},
			{"2","走吧！"},
			
			{"3","你们想干嘛？"},
			{"4","干嘛？哈哈。。。"},
			{"4","我们兄弟俩饿了，我想你可以帮我们！"},
			{"3","我这里有包子，你们拿去吧。"},
			{"4","包子？我们不要包子！"},
			{"3","那你们想要。。。"},
			{"4","好人做到底吧，你就让我们吃了吧。"},
			{"2","不要怕，他们已经死了。"},
			{"3","谢谢你！"},
			{"2","不客气，现在幻魔很多，自己要小心啊！"},
			{"3","我一定会记得姑娘的大恩大德。请问姑娘芳名？"},
			{"2","我叫梦溪。"},
			{"3","好。告辞！姑娘保重。我叫兆伟"},
			{"2","保重！"},
			{"1","等等，等等。。。"},
			{"2","怎么了？"},
			{"1","我觉得他有点特别，我也说不清楚。"},
			{"0","那我去把他追回来。"},
			{"1","不用了，赶路要紧。"},
			
			{"5","挺厉害的嘛！居然杀了我的二个部下。"},
			{"1","不好，出现敌人了。"},
			{"0","怕什么，来一个杀一个，来二个杀一双。"},
			{"4","早料到你们会来青龙阵。"},
			{"2","青龙阵？这里就是青龙阵？"},
			{"1","对。"},
			{"4","你们休想得到青龙珠！有我们的河童在！"},
			{"4","今天就是你们的死期了。"},
			{"7","没想到，还真有二把刷子啊！"},
			{"0","你碰到我们的那一刻，已经注定了你的死亡。"},
			
			{"12","获得青龙珠"},
			{"2","看，快看，青龙珠。"},
			{"0","好像是青龙珠选择了你。"},
			{"1","青龙珠。。。"},
			{"0","没想到，你居然是我们要找的第二个人。"},
			{"2","哈哈，真是踏破铁鞋无觅处，得来全不费工夫。"},
			{"1","太好了，我拥有青龙的法力啦！"},
			{"1","终于到玄武阵了"},
			{"2","咦，那不是我们上次救过的那个人？"},
			{"1","是啊，他怎么在这？"},
			{"0","你好，你怎么在这里啊？"},
			{"3","谢谢你的救命之恩，我们一起把他们消灭先！"},
			{"2","哇，你好勇敢，兆伟。"},
			{"3","是么？这要谢谢你了。"},
			{"2","谢我？"},
			{"3","我自幼胆小怕事，什么事都不敢反抗，上次看到你一个女孩子那么勇敢。我为自己感到羞愧。"},
			{"2","呵呵，我这么勇敢？"},
			{"3","是的，我要变得勇敢，我要和大家一起粉碎幻魔王的野心。"},
			{"2","好样的，这样才是男子汉！"},
			{"3","嗯，这把炎雀枪送给你，算是报答你的救命之恩！"},
			{"2","这把枪真好看。谢谢！"},
			{"12","获得玄武珠"},
			{"1","快看，玄武珠。"},
			{"2","兆伟，原来你是拥有玄武法力的勇士，太好了！"},
			{"0","我们又多了一位勇士了。"},
			{"1","玄武珠！现在我们只缺少白虎珠了！"},
			{"3","谢谢大家。"},
			{"1","终于到了白虎阵！"},
			{"3","佳乾，快看那个人！"},
			{"0","佳坤，弟弟？"},
			{"0","。。。。。。"},
			{"0","弟，是我啊，我是佳乾！"},
			{"0","。。。。。。"},
			{"0","你不认识我啦？"},
			{"1","慢点，你弟弟有点不对劲！"},
			{"4","哈哈，今天来看看你们兄弟互残吧！杀了他们！"},
			{"0","是！"},
			{"0","弟弟。。。"},
			{"0","别哭，你做得对！"},
			{"0","弟，你到底怎么了？"},
			{"0","我被他们控制了，我还杀了村子里的人。"},
			{"0","什么？"},
			{"0","我知道那些是村子里的人，我不想杀他们的。可是我的身体竟不听我的使唤？"},
			{"0","到底怎么了？"},
			{"0","几年前，我被幻魔王抓了去。然后他给我吃了一种药，这种药使幻魔王控制了我的身体。"},
			{"0","可恶。"},
			{"0","我不能随心所欲的说话，不能做自己想做的事，不过现在可以了。"},
			{"0","弟，都是我不好。"},
			{"0","别，别这么说，我要谢谢你。我的好哥哥，是你使我能够不受控制。"},
			{"0","可是。。。"},
			{"0","你使我解脱，我不要再当幻魔王的傀儡！这是白虎珠和迅雷斧，都给你！"},
			{"0","白虎珠？"},
			{"1","原来佳乾就是白虎勇士。"},
			{"12","得到红宝石二颗"},
			{"12","得到篮宝石二颗"},
			{"0","我的好弟弟。弟。。。弟。。。"},
			{"0","。。。。。。"},
			{"0","佳坤。。。"},
			{"2","可恶！！！！！幻魔王，我要杀了你！"},
			{"3","拼上性命，我也要杀了幻魔王。"},
			{"4","你们的同类已经灭亡了，哈哈。"},
			{"4","兄弟，气氛不对。你看他们的眼神！"},
			{"4","好恐怖！"},
			{"0","幻魔王就在前面。走"},
			
			{"9","我的朋友，欢迎来到这里！"},
			{"0","你这混蛋！"},
			{"9","我要净化这个世界。"},
			{"0","呸！"},
			{"9","人类世界太肮脏，森林被乱砍乱伐，河流被肆无忌待地污染，还不断的为了私利发生各种战争。人类把世界搞得鸡犬不宁。所以我要净化一下这个世界，让它变得和原来的时候一样。"},
			{"2","可是人类让世界进步，让世界文明。。。"},
			{"9","文明？难道你没有听到世界的怨言么？"},
			{"2","对！世界的怨言？就因为你那无休止的野心，你残害了多少人，杀死了多少生灵。你只是打着“净化世界”的幌子在为所欲为罢了。"},
			{"1","也许，人类有很多不好的缺点、错误。不过，人类也有很多你所没有的优点。比如说伙伴！"},
			{"9","伙伴？多么没有意义的优点，只要你足够的强，你甚至可以呼风唤雨。"},
			{"1","你错了，因为有了伙伴，我们这里的每个人都很快乐。那是一种彼此牵挂、彼此关心、彼此相爱的感觉。有了伙伴，我们会变得更强。"},
			{"9","那又怎样？今天你们还不是要死在这里。"},
			{"3","在没有消灭你之前，我们是不会死的！"},
			{"9","愚昧的人啊！力量才能说明一切！"},
			{"9","哈哈。。。哈哈。。。"},
			{"0","？"},
			{"1","？"},
			{"2","？"},
			{"3","。。。。。。"},
			{"9","伴？伙伴就是用来出卖的！兆伟，你说对么？"},
			{"0","兆伟？"},
			{"1","怎么回事？"},
			{"2","兆伟，你说话啊！"},
			{"2","兆伟！兆伟！！你快过来！"},
			{"9","你们还高谈什么“伙伴论”，现在你们的好伙伴出卖了你们。"},
			{"2","兆伟，你是怎么了？"},
			{"3","。。。。。。"},
			{"9","我给他吃了药丸，他现在只会听我的命令。"},
			{"2","兆伟。。。"},
			{"3","。。。。。。"},
			{"0","可恶，我的弟弟就是被你这个混蛋害死的。"},
			{"1","这么说，从我们碰到兆伟的第一天开始，他就已经是你的手下了？"},
			{"9","哈哈，没错。没想到吧！"},
			{"2","兆伟。。。"},
			{"9","兆伟，把玄武珠给我！"},
			{"2","兆伟，不要。我们是最好最好的伙伴。你千万不要把珠子给他。"},
			{"3","。。。。。。"},
			{"2","我们第二次相逢以后，你那么勇敢和我们并肩作战。。"},
			{"2","还信誓旦旦的说，要和大家一起粉碎幻魔王的野心。"},
			{"3","。。。。。。"},
			{"2","看到佳乾的弟弟死亡的那刻，你还说，拼上了性命，也要杀了幻魔王。难道你把这些都忘记了么？"},
			{"3","。。。。。。"},
			{"9","没用的，他现在只是一具行尸走兽而已。"},
			{"2","兆伟。。。我。。。喜欢你！"},
			{"3","！！！！！！"},
			{"9","快，快把玄武珠给我！"},
			{"3","。。。。。。"},
			{"9","快，你听到没有！"},
			{"3","谢谢你，梦溪！"},
			{"9","嗯？怎么回事？我没有让你说话啊！"},
			{"3","对不起，大家。我们还是好伙伴么？"},
			{"2","是的，是的！"},
			{"0","是的。"},
			{"1","你快回来吧！"},
			{"3","谢谢大家，我们是伙伴！"},
			{"9","去死吧你！"},
			{"2","兆伟。。。"},
			{"0","我们是好伙伴！"},
			{"1","你是最勇敢的！"}
	
			};
	public String goals[]= {"消灭全部敌人","打倒巫师","打倒河童","打倒佳坤","打倒幻魔王"};
	public String characterNames[] = {"佳乾","欣雨","梦溪","兆伟","尸人","巫师","雷神","河童","佳坤","魔王"};
	public String upgrades[] = {"等级上升","攻击力上升","防御力上升","智慧提高"};
	public String items[] = {"药草","药剂","魔水","圣水","甘露","红宝石","篮宝石"};
	
	

	/**
	 * All startup happens here rather than in startApp. The canvas must exist before its thread
	 * starts, and the thread runs the canvas's run method.
	 */
	public spook()
	{
		canvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
	}
	
	/**
	 * The header must be read first because it sizes mapData before readFully fills it. index
	 * picks one 800-byte map. For example, index 2, row 3, column 5 reads bytes 3*40+5*2+1600 =
	 * 1730 and 1731.
	 */
	public final void loadMap(int index)
	{
		try
        {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/res/mapdata/map.bin"));
            readMapHeader(dis);
            dis.readFully(mapData);
            dis.close();
		} 
        catch(Exception e)
        {
			e.printStackTrace();
		}
		for (int i=0; i<20; i++)
		{
			// Each <<24 then >>> pair strips Java's byte sign extension: a byte of 0xFF yields
			// 0xFF00 as the high part and 0x00FF as the low part. So bytes 0x01 and 0xFF give 256
			// + 255 = 511.
			for (int j=0; j < 20; j++)
			{
				// each cell is a big-endian 16-bit value; maps are 20x20 cells (800 bytes) each
				canvas.attrMap[i][j] = (short)(((mapData[i*40+(j)*2+index*800]<<24)>>>16)  + ((mapData[i*40+(j)*2+1+index*800]<<24)>>>24));

			}
		}
		// Both buffers are dropped here, so each later loadMap call opens and reads the whole
		// resource again.
		mapData = null;
		segments = null;
		// The collection request and the short pause that follows give the dropped buffer a chance
		// to be reclaimed before play continues.
		System.gc();
		try	{
			Thread.sleep(100);
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		
   }

	/**
	 * Expects an int total byte count, a 16-bit segment count, then one 16-bit length per segment.
	 * Any read failure is only printed, which leaves the statics partly set.
	 */
	private static void readMapHeader(DataInputStream dis)
	{
		try	{
			mapData = new byte[dis.readInt()];
			segmentCount = dis.readChar();
			segments = new int[segmentCount][2];
			int beginIndex = 0;
			for (int i=0; i<segmentCount; i++)
			{
				segments[i][0] = beginIndex;
				// readChar gives an unsigned 0..65535 value, so lengths are never negative.
				segments[i][1] = dis.readChar();
				// The running sum makes each start the total of earlier lengths. For example,
				// lengths 800 and 800 give starts 0 and 800.
				beginIndex += segments[i][1];
			}
		} catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	

	
	/**
	 * Left empty. Setup is done once in the constructor, so resuming after pauseApp starts nothing
	 * new.
	 */
	protected void startApp()
	{
	}

	
	protected void pauseApp()
	{
	}

	
	protected void destroyApp(boolean b)
	{
	}
	
    /**
     * Any interruption is swallowed, so the caller may wake early without knowing it.
     */
    public static void sleep(int millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (Exception e)
        {
        }
    }
	
    public final void quit()
    {
        // Sets the canvas's game-over flag before destroyApp and notifyDestroyed are called.
        canvas.gameOver = true;
        try
        {
            this.destroyApp(true);
            this.notifyDestroyed();
        }
        catch (Exception e1)
        {
			e1.printStackTrace();
        }
    }
    
    /**
     * Paths are relative to /res/. On any failure the error is printed and null is returned, so
     * callers get no exception.
     */
    public static Image loadImage(String path)
    {
        Image img = null;
        try
        {
             // Read through this class, not by name: MicroEmulator looks a name up through the
             // current MIDlet, which is not yet set while the constructor's thread loads the logo.
             img = Image.createImage(spook.class.getResourceAsStream("/res/"+ path));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return img;
    }
    
    /**
     * Returns 0..i inclusive: nextInt % (i+1) lies between -i and i, and abs folds that into 0..i.
     * For example, i = 3 gives remainders -3..3, which become 0..3. A new Random is built on every
     * call.
     */
    public static int randomUpTo(int i)
    {
        Random random = new Random();
        i = 1 + i;
        return Math.abs(random.nextInt() % i);
    }
    
    /**
     * i = 0 writes the hasSave flag and i = 1 writes the canvas state. Any other value leaves data
     * null, and the record calls then throw into the outer catch.
     */
    public final void saveData(int i)
    {
        try
        {
            // Passing true creates the store if it does not exist yet.
            RecordStore rms = RecordStore.openRecordStore("sot",true);
            byte[] data = null;
            ByteArrayOutputStream bytearray = null;
            DataOutputStream outputstream = null;
            try
            {
                bytearray = new ByteArrayOutputStream();
                outputstream = new DataOutputStream(bytearray);
                if(i == 0)
                {
                    outputstream.writeBoolean(hasSave);
                }
                else if(i == 1)
                    canvas.saveState(outputstream);
                data = bytearray.toByteArray();
                bytearray.close();
                outputstream.close();
            }
            catch(Exception exception) {
                exception.printStackTrace();
            }
            if(i == 0)
            {
                // MIDP record IDs start at 1, so the first addRecord on an empty store creates
                // record 1, and later saves overwrite it in place.
                if(rms.getNumRecords() <= 0)
                {
                    rms.addRecord(data, 0, data.length);
                }
                else
                {
                    rms.setRecord(1, data, 0, data.length);
                }
            }
            else if(i == 1)
            {
                // Record 2 ends up as the state record only if the flag record was added first.
                // With one record present, addRecord gets ID 2; with two, record 2 is replaced.
                if(rms.getNumRecords() <= 1)
                {
                    rms.addRecord(data, 0, data.length);
                } else
                {
                    rms.setRecord(2, data, 0, data.length);
                }
            }
            rms.closeRecordStore();
            System.gc();
        } catch(Exception exception1)
        {
            exception1.printStackTrace();
        }
    }
    
    /**
     * Reads record i+1, matching the layout saveData uses: record 1 for the flag and record 2 for
     * the canvas state.
     */
    public final void loadData(int i)
    {
        try
        {
            // Passing false means a missing store throws instead of being created, which sends
            // control to the catch below.
            RecordStore rms = RecordStore.openRecordStore("sot", false);
            ByteArrayInputStream inputarray = new ByteArrayInputStream(rms.getRecord(i + 1));
            DataInputStream inputstream = new DataInputStream(inputarray);
            if(i == 0)
            {
                hasSave = inputstream.readBoolean();
            } else if(i == 1)
                this.canvas.loadState(inputstream);
            inputarray.close();
            inputstream.close();
            rms.closeRecordStore();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            // If the flag cannot be read, the current hasSave value is written through
            // saveData(0), which creates the store and record 1. A failed state load is only
            // printed.
            if(i == 0)
                this.saveData(0);
        }
    }
}
