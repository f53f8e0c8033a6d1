/*
 * Lays out a vertical menu of widgets and animates it on and off the screen. addItem keeps items
 * and commands as parallel vectors, so index i matches in both. show starts the slide in and adds
 * touch commands, and update must then be called with advancing times to move each item and the
 * title. handleKey acts only once the strip is at rest, and hide slides out and, when finished,
 * reports a pressed selection through handler.itemSelected. selectedIndex and slideState are
 * shared by all of these.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A column of widgets that slide in and out sideways, with an optional title panel. slideState is
 * -1 off, 0 shown, 1 sliding in and 2 sliding out; both slides last 1000 ms of the times passed to
 * update.
 */
public class MenuStrip extends Widget {
   
   /**
    * selectedIndex is the chosen item or -1. areaTop and areaHeight bound the item column, and
    * titleX is the title panel's current x.
    */
   public int spacing,areaTop,areaHeight,titleX,selectedIndex;
   public int restX,titleBaseY,startY,slideState;
   public long startTime;
   public String caption;
   public Font titleFont;
   public Vector items,commands;
   public MenuListener handler;
   
   /**
    * This is static, so each constructor overwrites it with the negative screen width for all
    * strips.
    */
   public static int slideDistance=-132;
   /**
    * This is also static: once any strip is built on device 6, every strip draws its caption at
    * -1.
    */
   public static int titleOffsetY=2;
   
   public MenuStrip(MenuListener h,int t, int ht, String c,
	int rx,int ty,int dist, boolean en){
      super(en);
      slideDistance=-DeviceConfig.screenWidth;
      if(DeviceConfig.deviceId==6){
	 titleOffsetY=-1;
      }
      items=new Vector(5,5);
      commands=new Vector(5,5);
      spacing=dist;
      handler=h;
      restX=rx;
      titleBaseY=ty;
      titleX=restX;
      areaTop=t;
      focused=true;
      areaHeight=ht;
      titleFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
      if(c!=null) {
	 caption=Main.truncateText(c.toUpperCase(),titleFont,
				   panelImage.getWidth()-4);
	 // With a caption, the item area loses the panel image's height at the top.
	 areaTop+=panelImage.getHeight();
	 areaHeight-=panelImage.getHeight();
      }
      startY=0;
      slideState=-1;
   }
   
   public void addItem(Widget it){
      // The item takes the strip's enabled flag, which decides whether it slides at slideDistance
      // or mirrored from the screen width.
      it.enabled=enabled;
      items.addElement(it);
      if(it.pressed && DeviceConfig.hasTouch){
	 Command c=new Command(it.hint,Command.SCREEN,2);
	 commands.addElement(c);
      } else {
	 // The placeholder keeps commands aligned with items when no Command is made.
	 commands.addElement(new Integer(0));
      }
      updateSelection();
      layoutItems();
   }

   /**
    * Item positions and startY are left as they were, and the strip stays off until show.
    */
   public void clear(){
      selectedIndex=-1;
      items.removeAllElements();
      commands.removeAllElements();
      slideState=-1;
   }
   
   /**
    * Picks the first focused item, so unfocused items are never selected. It gives -1 when none is
    * focused.
    */
   public void updateSelection(){
      int ss=items.size();
      selectedIndex=-1;
      for(int i=0;i<ss;i++){
	 Widget aux=(Widget)items.elementAt(i);
	 if(aux.focused){
	    selectedIndex=i;
	    return;
	 }
      }
   }

   public int totalHeight(){
      int ss=items.size();
      int sum=0;
      for(int i=0;i<ss;i++){
	 sum+=((Widget)items.elementAt(i)).getHeight();
      }
      // Example: heights 40 and 30 with spacing 10 give 80. With no items this returns -spacing.
      return sum+(ss-1)*spacing;
   }

   public void layoutItems(){
      int ss=items.size();
      int h=totalHeight();
      // This centres the column inside areaHeight, or starts it at areaTop when it does not fit.
      // Example: areaHeight 200 and a total of 80 give areaTop+60.
      startY=areaHeight-h;
      if(startY<0){ startY=areaTop; }
      else { startY=areaTop+startY/2; }
      int curr=startY;
      for(int i=0;i<ss;i++){
	 Widget aux=(Widget)items.elementAt(i);
	 // Each item's y is stored in its top field.
	 aux.top=curr;
	 curr+=aux.getHeight()+spacing;
      }
   }
   
   public void show(long curr,CommandCanvas source){
      int ss=items.size();
      layoutItems();
      slideState=1;
      updateSelection();
      // Setting startTime to curr makes the update below run with zero elapsed, placing items at
      // the start of the slide.
      startTime=curr;
      if(selectedIndex!=-1){
	 ((Widget)items.elementAt(selectedIndex)).onTick(curr);
      }
      update(curr);
      if(DeviceConfig.hasTouch){
	 int ecs=commands.size();
	 for(int i=0;i<ecs;i++){
	    if(commands.elementAt(i) instanceof Command){
	       source.addCommand((Command)commands.elementAt(i));
	    }
	 }
      }
   }

   public void hide(long curr,CommandCanvas source){
      slideState=2;
      startTime=curr;
      update(curr);
      if(DeviceConfig.hasTouch){
	 int ecs=commands.size();
	 // The listener is detached while commands are removed and then set back to the canvas itself.
	 source.setCommandListener(null);
	 for(int i=0;i<ecs;i++){
	    if(commands.elementAt(i) instanceof Command){
	       source.removeCommand((Command)commands.elementAt(i));
	    }
	 }
	 source.setCommandListener(source);
      }
   }

   /**
    * Returns the first TextButton with mirrored set, skipping the current selection, or -1.
    */
   public int findFlaggedIndex(){
      int ss=items.size();
      for(int i=0;i<ss;i++){
	 if(i==selectedIndex){continue;}
	 Widget aux=(Widget)items.elementAt(i);
	 if(aux instanceof TextButton && ((TextButton)aux).mirrored){
	    return i;
	 }
      }
      return -1;
   }
   
   public void update(long curr){
      long elapsed;
      int ss=items.size();
      switch(slideState){
	 case -1:
	 //Off
	 break;
	 case 0:
	 //Normal on
	 for(int i=0;i<ss;i++){
	    Widget aux=(Widget)items.elementAt(i);
	    // At rest, enabled items sit at 0 and disabled ones at the screen width.
	    if(enabled){aux.slideX=0;}
	    else {aux.slideX=DeviceConfig.screenWidth;}
	    aux.update(curr);
	 }
	 titleX=restX;
	 break;
	 case 1:
	 //Showing
	 elapsed=curr-startTime;
	 // A clock earlier than startTime switches the strip off instead of animating.
	 if(elapsed<0){
	    slideState=-1;
	    update(curr);
	    break;
	 }
	 if(elapsed>=1000){
	    slideState=0;
	    update(curr);
	    break;
	 }
	 // Item i uses index elapsed*1024/1000 minus 50*i, so each item trails the one above by 50
	 // steps. At 500 ms with three items the indices are 512, 462 and 412 before clamping.
	 int slide=(int)((elapsed*1024)/1000)-50*ss;
	 int index,curve;
	 for(int i=0;i<ss;i++){
	    Widget aux=(Widget)items.elementAt(i);
	    index=slide+50*(ss-i);
	    if(index<0){ index=0; }
	    if(index>1023){ index=1023; }
	    curve=Main.curveLookup[index];
	    if(enabled){
	       // A curve value of 1023 puts an enabled item at 0, and a value of 0 puts it at
	       // slideDistance. Disabled items mirror this from the screen width.
	       aux.slideX=(slideDistance*(1023-curve))/1023;
	    } else {
	       aux.slideX=DeviceConfig.screenWidth -
		  (slideDistance*(1023-curve))/1023;
	    }
	    aux.update(curr);
	 }
	 //Now the special thing (title)
	 index=(int)((elapsed*1023)/500)+50*(ss-1);
	 if(index<0){ index=0; }
	 if(index>1023){ index=1023; }
	 curve=Main.curveLookup[index];
	 // Curve 0 leaves the title at slideDistance, and curve 1023 leaves it at restX.
	 titleX=restX+(((slideDistance-restX)*(1023-curve))/1023);
	 break;
	 case 2:
	 //Hiding
	 elapsed=curr-startTime;
	 if(elapsed<0){
	    slideState=-1;
	    update(curr);
	    break;
	 }
	 if(elapsed>=1000){
	    // Switching off first makes the recursive update do nothing. The selected item's id is
	    // reported only if it is pressed, then every item is reset.
	    slideState=-1;
	    update(curr);
	    if(selectedIndex!=-1){
	       Widget aux=(Widget)items.elementAt(selectedIndex);
	       if(aux.pressed){
		  handler.itemSelected(aux.id);
	       }
	    }
	    for(int i=0;i<ss;i++){
	       Widget aux=(Widget)items.elementAt(i);
	       aux.onReset(curr);
	    }
	    break;
	 }
	 // Item i gets mirror plus 50*(ss-i), so the top item leads. Its slideX is slideDistance times
	 // curve over 1023.
	 int mirror=(int)((elapsed*1023)/1000);
	 for(int i=0;i<ss;i++){
	    Widget aux=(Widget)items.elementAt(i);
	    if(selectedIndex!=i){
	       index=mirror+50*(ss-i);
	       if(index<0){ index=0; }
	       if(index>1023){ index=1023; }
	       curve=Main.curveLookup[index];
	       if(enabled){
		  aux.slideX=(slideDistance*(curve))/1023;
	       } else {
		  aux.slideX=DeviceConfig.screenWidth -
		     (slideDistance*(curve))/1023;
	       }
	    }else{
	       // The selected item's index stays 0 until elapsed passes 440 ms, then rises twice as
	       // fast as the others.
	       index=(int)((elapsed*1023)/500)-950+50;
	       if(index<0){ index=0; }
	       if(index>1023){ index=1023; }
	       curve=Main.curveLookup[index];
	       if(enabled){
		  aux.slideX=(slideDistance*(curve))/1023;
	       } else {
		  aux.slideX=DeviceConfig.screenWidth -
		     (slideDistance*(curve))/1023;
	       }
	    }
	    aux.update(curr);
	 }
	 //Now the special thing (title)
	 index=(int)((elapsed*1023)/500)+50*(ss-1);
	 if(index<0){ index=0; }
	 if(index>1023){ index=1023; }
	 curve=Main.curveLookup[index];
	 // The title moves from restX at curve 0 to slideDistance at curve 1023.
	 titleX=restX+(((slideDistance-restX)*curve)/1023);
	 break;
      }
   }

   public void render(Graphics gr,int ticks){
      int ss=items.size();
      if(caption!=null && slideState!=-1){
	 //Title
	 gr.setFont(titleFont);
	 gr.drawImage(panelImage,titleX,titleBaseY,gr.TOP|gr.LEFT);
	 gr.setColor(0xFFFFFF);
	 gr.drawString(caption,titleX+(panelImage.getWidth()>>1),
		       titleBaseY+titleOffsetY,gr.HCENTER|gr.TOP);
      }
      for(int i=0;i<ss;i++){
	 Widget aux=(Widget)items.elementAt(i);
	 // Each item is told 0 when unselected, 1 when selected, and 2 when selected during the hide.
	 aux.render(gr,(selectedIndex==i)?((slideState==2)?2:1):0);
      }
   }

   public void handleKey(int key,long curr,CommandCanvas source){
      // Keys are ignored while sliding or off.
      if(slideState!=0){return;}
      int ss=items.size();
      // Soft right, or key -12 on device 37, activates the flagged TextButton unless a name row is
      // selected.
      if(key==DeviceConfig.keySoftRight
	 || (key==-12 && DeviceConfig.deviceId==37)){
	 //Check if we're dealing with an override widget.
	 if(selectedIndex!=-1){
	    Widget aux=(Widget)items.elementAt(selectedIndex);
	    if((aux instanceof NameInputRow)){
	       ((NameInputRow)aux).onKey(key,curr);
	       // Returning here keeps the key from reaching the name row a second time at the end of
	       // this method.
	       return;
	    }
	 }
	 int flag=findFlaggedIndex();
	 if(flag!=-1){
	    Widget aux=(Widget)items.elementAt(flag);
	    if((aux instanceof TextButton)){
	       TextButton tb=(TextButton)aux;
	       // The flagged button becomes the selection, so the end of the hide reports its id.
	       if(!handler.handleItem(tb.id)){
		  selectedIndex=flag;
		  hide(curr,source);
	       }
	    }
	 }
      } else if(key==DeviceConfig.keyFire){
	 if(selectedIndex!=-1){
	    Widget aux=(Widget)items.elementAt(selectedIndex);
	    if(aux instanceof NameInputRow) {
	       NameInputRow tb=(NameInputRow)aux;
	       if(!handler.handleItem(tb.id)){
		  hide(curr,source);
	       }
	    } else if(aux instanceof TextButton){
	       TextButton tb=(TextButton)aux;
	       // A false result from handleItem starts the hide. The end of the hide reports this item
	       // only if it is pressed.
	       if(!handler.handleItem(tb.id)){
		  hide(curr,source);
	       }
	    } else if(aux instanceof OptionItem) {
	       OptionItem op=(OptionItem)aux;
	       // For option items, a true result advances the value and the strip stays shown.
	       if(handler.handleItem(op.id)){ //Next value.
		  op.next();
	       }
	    }
	 }
      } else if(key==DeviceConfig.keySoftLeft) {
	 if(selectedIndex!=-1){
	    Widget aux=(Widget)items.elementAt(selectedIndex);
	    if(aux instanceof NameInputRow) {
	       NameInputRow tb=(NameInputRow)aux;
	       if(!handler.handleItem(tb.id)){
		  hide(curr,source);
	       }
	    } else if(aux instanceof TextButton){
	       TextButton tb=(TextButton)aux;
	       if(!handler.handleItem(tb.id)){
		  hide(curr,source);
	       }
	    } else if(aux instanceof OptionItem) {
	       OptionItem op=(OptionItem)aux;
	       if(handler.handleItem(op.id)){ //Next value.
		  op.next();
	       }
	    }
	 }
      } else if(key==DeviceConfig.keyDown && selectedIndex!=-1){
	 // This walks forward with wrap-around to the next focused item. Landing back on the current
	 // index leaves the selection unchanged. With no focused item there is nothing to move to.
	 int tt=(selectedIndex+1)%ss;
	 for(;tt!=selectedIndex
	  &&!((Widget)items.elementAt(tt)).focused;tt=(tt+1)%ss);
	 if(tt!=selectedIndex){
	    selectedIndex=tt;
	    if(selectedIndex!=-1){
	       ((Widget)items.elementAt(selectedIndex)).onTick(curr);
	    }
	 }
      } else if(key==DeviceConfig.keyUp && selectedIndex!=-1) {
	 // Adding ss keeps the index non-negative: from 0 with four items, the search starts at 3.
	 int tt=(selectedIndex-1+ss)%ss;
	 for(;tt!=selectedIndex
	       &&!((Widget)items.elementAt(tt)).focused;tt=(tt-1+ss)%ss);
	 if(tt!=selectedIndex){
	    selectedIndex=tt;
	    if(selectedIndex!=-1){
	       ((Widget)items.elementAt(selectedIndex)).onTick(curr);
	    }
	 }
      }
      
      
      // After any key, including fire and soft left handled above, a selected name row also
      // receives the key.
      if(selectedIndex!=-1){
	 Widget aux=(Widget)items.elementAt(selectedIndex);
	 if(aux instanceof NameInputRow) {
	    ((NameInputRow)aux).onKey(key,curr);
	 }
      }
   }
   
}
