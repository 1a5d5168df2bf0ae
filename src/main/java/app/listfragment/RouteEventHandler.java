package app.listfragment;

import app.listfragment.listener.DeferredPageListener;
import app.railway.control.InfoCategory;
import app.railway.control.PropertyKey2;
import app.railway.control.Segment;

/**
 * Every callback ignores any page that is not the presenter's current train.
 */
class RouteEventHandler extends DeferredPageListener {

	final LocDetailFragment presenter;

	RouteEventHandler(LocDetailFragment presenter) {
		this.presenter = presenter;
	}

	@Override
	protected void onPagePropertyChanged(Segment page, PropertyKey2 property) {
		// Only name, TYPE and ROUTES changes refresh the train info.
		if ((property.isName() || property == PropertyKey2.TYPE || property == PropertyKey2.ROUTES)
				&& this.presenter.isCurrentTrain(page)) {
			this.presenter.showTrainInfo(page);
		}
	}

	@Override
	protected void onPageChanged(Segment page, InfoCategory type) {
		if (this.presenter.isCurrentTrain(page)) {
			// Categories other than ROUTE_STATE and ROUTE_INFO are ignored.
			switch(type) {
				case ROUTE_STATE:
					this.presenter.showTrainButtons(page);
					break;
				case ROUTE_INFO:
					this.presenter.showRouteInfo(page);
					break;
			}
		}
	}

	@Override
	protected void onPageShown(Segment page) {
		if (this.presenter.isCurrentTrain(page)) {
			// A shown page switches to its route's segment. A hidden page switches back to the
			// page itself. (The route message holds no segment: a reservation change moves the
			// train to the reservation's control block, which the block panel follows.)
			this.presenter.setBlock(page.getReservation().getControl());
		}
	}

	@Override
	protected void onPageHidden(Segment page) {
		if (this.presenter.isCurrentTrain(page)) {
			this.presenter.setTrain(page);
		}
	}

}
