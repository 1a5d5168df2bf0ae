/*
 * Shows the layout's switchboards as pages, one MapFragment per board, with a strip that appears
 * only when there is more than one board. Until the service connects the pager has an empty
 * adapter. onServiceReady then registers a listener, keeps the Switchboard and builds a fresh
 * adapter from its boards, and SwitchboardListener rebuilds it whenever the boards change. Each
 * page's element filter is the adapter itself, which jumps to another board holding an item, and
 * the listener is removed again in onDestroy.
 */
package nl.gallafen.train.android.application;

import a.a.a.a.C;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import app.map.item.Board;
import app.map.item.Listener;
import app.map.item.Switchboard;
import app.map.layer.LayerGroup;
import app.controller.ProjectController;
import app.railway.control.Edge;
import app.railway.control.LayoutController;
import app.map.view.UiExecutor;
import app.map.view.ElementFilter;
import app.listfragment.MapFragment;
import app.util.ImmutableList2;

import nl.gallafen.android.application41.R;
import nl.gallafen.train.android.view.BoardPager;
import nl.gallafen.train.android.view.BoardStrip;

//******************************************************************************
/// Activity to hold one or more switchboards.
//******************************************************************************
public final class SwitchboardActivity extends TrainServiceActivity
{
//******************************************************************************
// Private Data
//******************************************************************************
//------------------------------------------------------------------------------
/// Board pager view.
//------------------------------------------------------------------------------
   private BoardPager pager;

//------------------------------------------------------------------------------
/// Board strip view.
//------------------------------------------------------------------------------
   private BoardStrip strip;

//------------------------------------------------------------------------------
/// Boards of all switchboard panels.
//------------------------------------------------------------------------------
   private volatile Switchboard boardService;

//------------------------------------------------------------------------------
/// Listener for changes of the boards.
//------------------------------------------------------------------------------
   private final Listener boardListener
      = new SwitchboardListener(this);

//******************************************************************************
// Private Methods
//******************************************************************************

//------------------------------------------------------------------------------
// createAdapter()
//------------------------------------------------------------------------------

   private BoardPagerAdapter createAdapter(ImmutableList2<Board> boards)
   {
      // Each call makes a new adapter; pages are never changed in place.
      return new BoardPagerAdapter(getFragmentManager(), boards);
   }

//******************************************************************************
// Protected Methods
//******************************************************************************

//------------------------------------------------------------------------------
//  onServiceReady()
//------------------------------------------------------------------------------

   @Override
   public void onServiceReady(ProjectController controller)
   {
      // The listener is registered before the boards are read, so a change arriving in between
      // still triggers a refresh.
      Switchboard service = controller.getLayout();
      service.addListener(boardListener);
      // Kept for getBoardRegistry and for removing the listener in onDestroy.
      boardService = service;
      showBoards(service);
   }

//------------------------------------------------------------------------------
// showBoards()
//------------------------------------------------------------------------------

   public void showBoards(Switchboard service)
   {
      ImmutableList2<Board> boards
         = service.getBoards();

      Log.i("SwitchboardActivity", "Board count=" + boards.size());

      pager.setAdapter(createAdapter(boards));

      // The strip is shown only for several boards: 1 gives GONE, 3 gives VISIBLE, and an empty
      // list also hides it.
      strip.setVisibility(boards.size() > 1
         ? View.VISIBLE : View.GONE);
   }

//------------------------------------------------------------------------------
// selectBoard()
//------------------------------------------------------------------------------

   public void selectBoard(int board)
   {
      // Called from BoardPagerAdapter.accept with the index of the board that holds the wanted
      // item.
      pager.a(board, true);
   }

//------------------------------------------------------------------------------
// getBoardRegistry()
//------------------------------------------------------------------------------

   public LayoutController getBoardRegistry()
   {
      // Reads the stored service, which is set only once onServiceReady has run.
      return boardService.getLayout();
   }

//------------------------------------------------------------------------------
// getCurrentBoardIndex()
//------------------------------------------------------------------------------

   public int getCurrentBoardIndex()
   {
      // accept uses this to skip the board already on screen.
      return pager.getCurrentItem();
   }

//------------------------------------------------------------------------------
/// onCreate() - Create activity state.
//------------------------------------------------------------------------------

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_board);
      pager = (BoardPager)findViewById(R.id.board_pager);
      strip = (BoardStrip)findViewById(R.id.board_strip);
      // An empty adapter gives the pager an adapter before any boards are known.
      pager.setAdapter(createAdapter(ImmutableList2.empty()));
      setHomeUpEnabled(true);
   }

//------------------------------------------------------------------------------
//  onCreateOptionsMenu()
//------------------------------------------------------------------------------

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.board, menu);
      return true;
   }

//------------------------------------------------------------------------------
// onDestroy()
//------------------------------------------------------------------------------

   @Override
   protected void onDestroy()
   {
      // Null when the service never became ready, so there is no listener to remove.
      Switchboard service = boardService;

      if (service != null)
         service.removeListener(boardListener);

      super.onDestroy();
   }

//******************************************************************************
// Types
//******************************************************************************
//------------------------------------------------------------------------------
/// Fragment pager adapter to show the switchboard panels.
//------------------------------------------------------------------------------

    final class BoardPagerAdapter
       extends C
       implements ElementFilter
    {
       /**
        * A null board list is treated as empty, so every method below can use boards without a
        * null check.
        */
       public BoardPagerAdapter(FragmentManager manager, ImmutableList2<Board> boards)
       {
          super(manager);
          this.boards = boards != null
             ? boards : ImmutableList2.empty();
       }

       private final ImmutableList2<Board> boards;

       /**
        * Returns the board count, one page per board.
        */
       @Override
       public int a()
       {
          return boards.size();
       }

       @Override
       public Fragment c(int index)
       {
          // An index past the end of the list gives null instead of a fragment.
          if (index >= boards.size())
             return null;

          Board board = boards.get(index);
          // Each executor the layer group asks for is wrapped in a UiExecutor with the board
          // registry, read when the wrapper is made rather than when the page is built.
          LayerGroup model = new LayerGroup(board, executor -> new UiExecutor(executor, getBoardRegistry()));
          MapFragment fragment = new MapFragment();
          // The adapter itself is given as the filter, so the fragment reaches accept on this
          // adapter.
          fragment.setModelAndSelector(model, this);
          return fragment;
       }

       /**  ElementFilter interface: switch to another board that
        *   contains the item.
        *   *********************************************************************
        */

       @Override
       public boolean accept(Edge item)
       {
         // With fewer than two boards there is nowhere else to switch to.
         if (item == null || boards.size() < 2)
            return false;

         // Searches the other boards in list order and switches to the first that holds the item,
         // skipping the current one even if it holds it too. For boards A, B, C with B shown and
         // the item on A and C, A at index 0 is chosen and true returned; if only B holds it, the
         // result is false.
         int currentPage = getCurrentBoardIndex();
         int index = 0;

         for (Board board : boards)
         {
            if (index != currentPage)
            {
               if (board.findItem(item) != null)
               {
                  selectBoard(index);
                  return true;
               }
            }

            index++;
         }

         return false;
       }

       @Override
       public CharSequence a(int index)
       {
          // Title for the page at index, taken from its board.
          return boards.get(index).getTitle();
       }
    }

//******************************************************************************
}

//******************************************************************************
// SwitchboardActivity
//******************************************************************************
