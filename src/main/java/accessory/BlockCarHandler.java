/*
 * Listens for group disposal events and, when a block is disposed, has the owning train remove
 * that block from its controller filter.
 */
package accessory;

import app.railway.control.Attribute2;
import app.railway.control.Block;
import app.station.listeners.BaseGroupListener;

class BlockCarHandler extends BaseGroupListener
{
  final Train2 owner;
  
  BlockCarHandler(Train2 tr)
  {
    owner = tr;
  }

  
  @Override
  public void notifyDisposed(
      Attribute2 obj)
  {
    handleBlockCar((Block)obj);
  }
  
  
  public void handleBlockCar(
      Block bk)
  {
    owner.updateBlock(bk);
  }
}
