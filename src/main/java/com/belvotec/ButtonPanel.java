/*
 * Keeps and draws an on-screen button bar made of one anchor button, a list of extra buttons, a
 * primary/secondary pair of which one is active at a time, and one button per image layer whose id
 * is 100 plus the layer index. Callers install buttons through the setters and the add/remove
 * methods. draw then places them from the canvas size, and layerAt maps a touch point back to a
 * button id. The enabled, locked and checked methods find a button by id, looking at the anchor,
 * then the extra buttons, then the layer buttons, and act on the first match. Several methods that
 * change or search the layer buttons synchronize on that list, and removing one renumbers the rest
 * so ids stay contiguous from 100.
 */
package com.belvotec;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class ButtonPanel {
   /**
    * Drawn at the caller's position and checked first in every id lookup and hit test; until it is
    * set, the lookup methods return false and layerAt returns -1, while draw and setHighlighted
    * need it set.
    */
   private ButtonLayer anchorButton;
   /**
    * Laid out by draw in a centered row (landscape) or column (portrait); expandButtons and
    * collapseButtons switch all of them active or inactive together.
    */
   private List<ButtonLayer> buttons = new ArrayList<ButtonLayer>();
   // layer buttons use the layer index plus 100 as their id
   private List<ButtonLayer> layerButtons = new ArrayList<ButtonLayer>();
   /**
    * Chooses which of the pair draw places after the layer buttons; it starts true, so the primary
    * button shows until setPrimaryActive(false) is called.
    */
   private boolean primaryActive = true;
   private ButtonLayer primaryButton;
   private ButtonLayer secondaryButton;
   /**
    * Written only by expandButtons and collapseButtons; the constructor's call to expandButtons
    * leaves it true after the construction.
    */
   private boolean expanded;
   private boolean highlighted;
   final int noLayerId = -1;
   final int originIndex;

   public ButtonPanel() {
      this.originIndex = 0;
      this.expanded = false;
      this.highlighted = false;
      // The buttons list is still empty here, so the only effect is setting expanded to true.
      this.expandButtons();
   }

   public void addButton(ButtonLayer button) {
      this.buttons.add(button);
   }

   public void setAnchorButton(ButtonLayer button) {
      this.anchorButton = button;
      // Installing a button also makes it active and visible, as the primary and secondary setters
      // do; a null argument throws here.
      this.anchorButton.setActive(true);
      this.anchorButton.setVisible(true);
   }

   public boolean isPrimaryActive() {
      return this.primaryActive;
   }

   public ButtonLayer getSecondaryButton() {
      return this.secondaryButton;
   }

   public void setSecondaryButton(ButtonLayer button) {
      this.secondaryButton = button;
      this.secondaryButton.setActive(true);
      this.secondaryButton.setVisible(true);
   }

   public void setPrimaryButton(ButtonLayer button) {
      this.primaryButton = button;
      this.primaryButton.setActive(true);
      this.primaryButton.setVisible(true);
   }

   public ButtonLayer getPrimaryButton() {
      return this.primaryButton;
   }

   public boolean isExpanded() {
      return this.expanded;
   }

   public void setHighlighted(boolean highlighted) {
      this.highlighted = highlighted;
      // The anchor's outline follows the flag, so the anchor must be set before this is called.
      this.anchorButton.setOutlined(this.highlighted);
   }

   public boolean isHighlighted() {
      return this.highlighted;
   }

   public void toggleExpanded() {
      // Each branch runs both steps and the second decides the outcome: an expanded panel ends
      // expanded with all extra buttons active, a collapsed one ends collapsed with all of them
      // inactive.
      if(this.expanded) {
         this.collapseButtons();
         this.expandButtons();
      } else {
         this.expandButtons();
         this.collapseButtons();
      }

   }

   /**
    * Only the anchor uses x and y; every other position comes from width and height. The extra
    * buttons, the layer buttons and the active one of the pair are drawn only inside the branch
    * that needs a non-null anchor and a non-empty buttons list.
    */
   public void draw(Canvas canvas, int x, int y, int width, int height) {
      if(canvas == null) {
         BelvoTec.log("canvas 9 == null !");
      } else {
         ButtonLayer anchor = this.anchorButton;
         anchor.draw(canvas, x, y);
         boolean landscape;
         // A square canvas counts as portrait.
         if(width > height) {
            landscape = true;
         } else {
            landscape = false;
         }

         byte margin = 2;
         if(anchor != null && !this.buttons.isEmpty()) {
            int lastIndex = this.buttons.size() - 1;
            // Length of the whole row, using the anchor's size for every button plus a margin
            // between neighbours. With 3 buttons and a dimension of 40, it is 2*2 + 40*3 = 124.
            int totalSize = (lastIndex * margin + (anchor.getDimension(landscape) * (lastIndex + 1)));
            int buttonX;
            int buttonY;
            if(landscape) {
               // The row is centered, and this is its right end: with width 800 and totalSize 124,
               // buttonX is 462. Each button first steps left by its own width plus margin, so
               // buttons of width 40 land at 420, 378 and 336. The row sits a margin above the
               // bottom edge, raised by the anchor's height.
               buttonX = width / 2 + totalSize / 2;
               buttonY = height - margin - anchor.getBoundsHeight();
            } else {
               // In portrait the column is centered vertically at the left edge and starts from
               // its lower end; each button steps up by its height plus margin before it is drawn.
               buttonY = height / 2 + totalSize / 2;
               buttonX = margin;
            }

            Iterator<ButtonLayer> iterator = this.buttons.iterator();

            ButtonLayer button;
            while(true) {
               if(!iterator.hasNext()) {
                  // The layer buttons and the pair are skipped when the layer bar is hidden or
                  // there are no layer buttons.
                  if(ImageUtils.isLayerBarHidden() || this.layerButtons.isEmpty()) {
                     return;
                  }

                  // layer buttons stack upwards from the bottom in landscape, rightwards from the left otherwise
                  int layerX = margin;
                  int layerY = landscape ? height : margin;
                  ButtonLayer layerButton;
                  for(int index = 0; index < this.layerButtons.size(); ++index) {
                     layerButton = this.layerButtons.get(index);
                     // A button with zero height is drawn where layerY already is, without
                     // reserving space. With height 600 and buttons 40 high, they are drawn at 556
                     // and 512.
                     if(landscape && layerButton.getBoundsHeight() > 0) {
                        layerY -= layerButton.getBoundsHeight() + 2*margin;
                     }

                     layerButton.draw(canvas, layerX, layerY);
                     if(!landscape && layerButton.getBoundsWidth() > 0) {
                        layerX += layerButton.getBoundsWidth() + 2*margin;
                     }
                  }

                  // After the loop, layerX or layerY points just past the last layer button, so
                  // the active one of the pair continues the stack. In landscape it steps up by
                  // its own height plus twice the margin, as the layer buttons do; in portrait it
                  // gets one extra margin of gap.
                  if(this.primaryActive) {
                     if(landscape) {
                        layerY -= this.getPrimaryButton().getBoundsHeight() + 2*margin;
                     } else {
                        layerX += margin;
                     }

                     this.primaryButton.draw(canvas, layerX, layerY);
                     return;
                  }

                  if(landscape) {
                     layerY -= this.getSecondaryButton().getBoundsHeight() + 2*margin;
                  } else {
                     layerX += margin;
                  }

                  this.getSecondaryButton().draw(canvas, layerX, layerY);
                  return;
               }

               button = iterator.next();
               if(landscape) {
                  buttonX -= button.getBoundsWidth() + margin;
               } else {
                  buttonY -= button.getBoundsHeight() + margin;
               }

               button.draw(canvas, buttonX, buttonY);
            }
         }
      }
   }

   /**
    * Only the extra buttons are activated; the anchor, the pair and the layer buttons keep their
    * state.
    */
   public void expandButtons() {
      Iterator<ButtonLayer> iterator = this.buttons.iterator();

      while(iterator.hasNext()) {
         iterator.next().setActive(true);
      }

      this.expanded = true;
   }

   /**
    * Unlike expandButtons, this leaves expanded unchanged and takes no lock on the list.
    */
   public void enableLayerButtons() {
      Iterator<ButtonLayer> iterator = this.layerButtons.iterator();

      while(iterator.hasNext()) {
         iterator.next().setActive(true);
      }

   }

   /**
    * Only buttons with id 100 + layer end active; if none has that id, every layer button ends
    * inactive.
    */
   public void selectLayer(int layer) {
      Iterator<ButtonLayer> iterator = this.layerButtons.iterator();

      while(iterator.hasNext()) {
         ButtonLayer layerButton = iterator.next();
         if(layerButton.getButtonId() == 100 + layer) {
            layerButton.setActive(true);
         } else {
            layerButton.setActive(false);
         }
      }

   }

   public void collapseButtons() {
      Iterator<ButtonLayer> iterator = this.buttons.iterator();

      while(iterator.hasNext()) {
         iterator.next().setActive(false);
      }

      this.expanded = false;
   }

   /**
    * Both primary and secondary must have been set first, because each branch changes both of
    * them.
    */
   public void setPrimaryActive(boolean primaryActive) {
      this.primaryActive = primaryActive;
      if(this.primaryActive) {
         this.primaryButton.setActive(true);
         this.secondaryButton.setActive(false);
      } else {
         this.secondaryButton.setActive(true);
         this.primaryButton.setActive(false);
      }

   }

   /**
    * Sets visibility on the first button whose id matches, looking at the anchor, then the extra
    * buttons, then the layer buttons under the list's lock. It returns false when no anchor is set
    * or nothing matches, and true otherwise. Hiding the anchor also collapses the extra buttons.
    */
   public boolean setLayerEnabled(int id, boolean visible) {
      if(this.anchorButton == null) {
         return false;
      } else {
         if(this.anchorButton.getButtonId() == id) {
            this.anchorButton.setVisible(visible);
            if(!visible) {
               this.collapseButtons();
            }
         } else {
            Iterator<ButtonLayer> iterator = this.buttons.iterator();

            ButtonLayer button;
            do {
               if(!iterator.hasNext()) {
                  synchronized(this.layerButtons) {
                     Iterator<ButtonLayer> layerIterator = this.layerButtons.iterator();

                     ButtonLayer layerButton;
                     do {
                        if(!layerIterator.hasNext()) {
                           return false;
                        }

                        layerButton = layerIterator.next();
                     } while(layerButton.getButtonId() != id);

                     layerButton.setVisible(visible);
                     return true;
                  }
               }

               button = iterator.next();
            } while(button.getButtonId() != id);

            button.setVisible(visible);
         }

         return true;
      }
   }

   /**
    * Uses the same lookup order and return values as setLayerEnabled but sets the highlighted
    * state. Locking the anchor collapses the extra buttons, while unlocking leaves them as they
    * are.
    */
   public boolean setLayerLocked(int id, boolean locked) {
      if(this.anchorButton == null) {
         return false;
      } else {
         if(this.anchorButton.getButtonId() == id) {
            this.anchorButton.setHighlighted(locked);
            if(locked) {
               this.collapseButtons();
            }
         } else {
            Iterator<ButtonLayer> iterator = this.buttons.iterator();

            ButtonLayer button;
            do {
               if(!iterator.hasNext()) {
                  synchronized(this.layerButtons) {
                     Iterator<ButtonLayer> layerIterator = this.layerButtons.iterator();

                     do {
                        if(!layerIterator.hasNext()) {
                           return false;
                        }

                        button = layerIterator.next();
                     } while(button.getButtonId() != id);

                     button.setHighlighted(locked);
                     return true;
                  }
               }

               button = iterator.next();
            } while(button.getButtonId() != id);

            button.setHighlighted(locked);
         }

         return true;
      }
   }

   /**
    * Uses the same lookup order as setLayerEnabled and returns the first match's highlighted flag,
    * the one setLayerLocked sets. It returns false when there is no anchor or no match.
    */
   public boolean isLayerChecked(int id) {
      if(this.anchorButton == null) {
         return false;
      } else if(this.anchorButton.getButtonId() == id) {
         return this.anchorButton.isHighlighted();
      } else {
         Iterator<ButtonLayer> iterator = this.buttons.iterator();

         ButtonLayer button;
         do {
            if(!iterator.hasNext()) {
               synchronized(this.layerButtons) {
                  Iterator<ButtonLayer> layerIterator = this.layerButtons.iterator();

                  do {
                     if(!layerIterator.hasNext()) {
                        return false;
                     }

                     button = layerIterator.next();
                  } while(button.getButtonId() != id);

                  return button.isHighlighted();
               }
            }

            button = iterator.next();
         } while(button.getButtonId() != id);

         return button.isHighlighted();
      }
   }

   /**
    * Uses the same lookup as setLayerEnabled but sets the outline. On the anchor it collapses
    * nothing and leaves the highlighted field as it was.
    */
   public boolean setLayerChecked(int id, boolean checked) {
      if(this.anchorButton == null) {
         return false;
      } else {
         if(this.anchorButton.getButtonId() == id) {
            this.anchorButton.setOutlined(checked);
         } else {
            Iterator<ButtonLayer> iterator = this.buttons.iterator();

            ButtonLayer button;
            do {
               if(!iterator.hasNext()) {
                  synchronized(this.layerButtons) {
                     Iterator<ButtonLayer> layerIterator = this.layerButtons.iterator();

                     ButtonLayer layerButton;
                     do {
                        if(!layerIterator.hasNext()) {
                           return false;
                        }

                        layerButton = layerIterator.next();
                     } while(layerButton.getButtonId() != id);

                     layerButton.setOutlined(checked);
                     return true;
                  }
               }

               button = iterator.next();
            } while(button.getButtonId() != id);

            button.setOutlined(checked);
         }

         return true;
      }
   }

   /**
    * Outlines each layer button whose id minus 100 equals layer and clears the outline on all
    * others; the anchor and the extra buttons are not touched.
    */
   public void checkLayer(int layer) {
      Iterator<ButtonLayer> iterator = this.layerButtons.iterator();

      while(iterator.hasNext()) {
         ButtonLayer layerButton = iterator.next();
         if(layerButton.getButtonId() - 100 == layer) {
            layerButton.setOutlined(true);
         } else {
            layerButton.setOutlined(false);
         }
      }

   }

   /**
    * Only the extra buttons and the layer buttons change; the anchor, primary and secondary keep
    * their outline.
    */
   public void setAllChecked(boolean checked) {
      Iterator<ButtonLayer> iterator = this.buttons.iterator();

      while(iterator.hasNext()) {
         iterator.next().setOutlined(checked);
      }

      iterator = this.layerButtons.iterator();

      while(iterator.hasNext()) {
         iterator.next().setOutlined(checked);
      }

   }

   /**
    * Replaces the icon of the first layer button with id 100 + layer, at scale 1; if there is no
    * such button, nothing changes.
    */
   public void setLayerIcon(int layer, Bitmap bitmap) {
      if(this.hasLayerButton(layer)) {
         BelvoTec.log("There is already a button for layer " + layer + "!!!");
      }

      synchronized(this.layerButtons) {
         Iterator<ButtonLayer> iterator = this.layerButtons.iterator();

         ButtonLayer layerButton;
         do {
            if(!iterator.hasNext()) {
               return;
            }

            layerButton = iterator.next();
         } while(layerButton.getButtonId() != 100 + layer);

         layerButton.setIconBitmap(bitmap, 1.0F);
      }

   }

   /**
    * The log line only warns: the button is still appended, so a duplicate id can enter the list,
    * and id lookups then reach only the first one. The id keeps the given layer number even if it
    * does not match the button's position. The owner is read back by getLayerOrder.
    */
   public void addLayerButton(int layer, ImageLayer imageLayer, float scale) {
      if(this.hasLayerButton(layer)) {
         BelvoTec.log("There is already a button for layer " + layer + "!!!");
      }

      synchronized(this.layerButtons) {
         ButtonLayer layerButton = new ButtonLayer(100 + layer, imageLayer.getIconBitmap(), 1.0F);
         layerButton.setOwner(imageLayer);
         this.layerButtons.add(layerButton);
      }

   }

   /**
    * Removes the first button with id 100 + layer, then renumbers. With ids 100, 101 and 102,
    * removing layer 1 leaves two buttons renumbered 100 and 101, so the former layer 2 becomes
    * layer 1.
    */
   public void removeLayerButton(int layer) {
      synchronized(this.layerButtons) {
         int index = 0;

         while(index < this.layerButtons.size() && this.layerButtons.get(index).getButtonId() != 100 + layer) {
            ++index;
         }

         if(index < this.layerButtons.size()) {
            this.layerButtons.remove(index);
         }

         // This runs even when nothing was removed, so it also closes gaps left by ids that were
         // added out of order.
         this.renumberLayerButtons();
      }

   }

   /**
    * Reassigns ids 100, 101, ... in list order. It takes no lock itself; removeLayerButton calls
    * it while holding the list's lock.
    */
   public void renumberLayerButtons() {
      int id = 100;

      for(Iterator<ButtonLayer> iterator = this.layerButtons.iterator(); iterator.hasNext(); ++id) {
         iterator.next().setButtonId(id);
      }

   }

   /**
    * Returns true at the first button with id layer + 100, and false once the list runs out; it
    * reads the list without the lock.
    */
   private boolean hasLayerButton(int layer) {
      boolean found = false;
      Iterator<ButtonLayer> iterator = this.layerButtons.iterator();

      boolean result;
      while(true) {
         result = found;
         if(iterator.hasNext()) {
            if(iterator.next().getButtonId() != layer + 100) {
               continue;
            }

            result = true;
         }

         return result;
      }
   }

   /**
    * The width one layer button takes in the bar: the layer icon and a margin on each side.
    */
   public int getLayerButtonWidth() {
      return ImageLayer.iconSize + 4;
   }

   /**
    * The layers in the order of their buttons.
    */
   public ArrayList<ImageLayer> getLayerOrder() {
      // The result is a new list filled under the lock, so changing it later does not change the
      // buttons.
      ArrayList<ImageLayer> order = new ArrayList<ImageLayer>();
      synchronized(this.layerButtons) {
         for(ButtonLayer layerButton : this.layerButtons) {
            order.add(layerButton.getOwner());
         }
      }
      return order;
   }

   /**
    * Rebuilds the layer buttons for these layers, in this order, with ids from 100 up.
    */
   public void setLayerOrder(List<ImageLayer> order) {
      // Java monitors are reentrant, so the nested lock in addLayerButton does not block. Holding
      // the lock for the whole loop keeps other synchronized methods from seeing a half-built
      // list. Each new button's icon comes from its layer's getIconBitmap, not from the button it
      // replaces.
      synchronized(this.layerButtons) {
         this.layerButtons.clear();
         for(int index = 0; index < order.size(); ++index) {
            this.addLayerButton(index, order.get(index), 1.0F);
         }
      }
   }

   public void clearLayerButtons() {
      // The emptiness test runs outside the lock; when the list is empty, clearing it would change
      // nothing anyway.
      if(!this.layerButtons.isEmpty()) {
         synchronized(this.layerButtons) {
            this.layerButtons.clear();
         }

      }
   }

   /**
    * Hit-tests the anchor, then the extra buttons in list order, then the layer buttons, and
    * returns the id of the first hit. It returns -1 when nothing is hit or no anchor is set. Layer
    * button ids are 100 plus the layer index.
    */
   public int layerAt(int x, int y) {
      if(this.anchorButton == null) {
         return -1;
      } else if(this.anchorButton.hitTest(x, y)) {
         return this.anchorButton.getButtonId();
      } else {
         Iterator<ButtonLayer> iterator = this.buttons.iterator();

         while(iterator.hasNext()) {
            ButtonLayer button = iterator.next();
            if(button.hitTest(x, y)) {
               return button.getButtonId();
            }
         }

         Iterator<ButtonLayer> layerIterator = this.layerButtons.iterator();

         ButtonLayer layerButton;
         do {
            if(!layerIterator.hasNext()) {
               return -1;
            }

            layerButton = layerIterator.next();
         } while(!layerButton.hitTest(x, y));

         return layerButton.getButtonId();
      }
   }
}
