/*
 * Stand-in for the map renderer, which is not rebuilt here: it shows the page's places as a plain
 * list, not drawn on map tiles, and loads nothing from the network. Each map page sets `places`
 * and then loads this script. The app's bridge is the global `andromomap`.
 */
var activeInfoWindow = null;
var awaitingFix = false;
var locationButton, locationMarker;

function showPlace(place, item) {
    closeActiveInfoWindow();
    var info = document.createElement("div");
    info.style.border = "1px solid #555";
    info.style.padding = "4px";
    info.appendChild(document.createTextNode(place.name + " (" + place.lat + ", " + place.lng + ")"));
    if (andromomap.isNavigationAppAvailable(place.lat, place.lng)) {
        var directions = document.createElement("button");
        directions.textContent = "Directions";
        directions.onclick = function () {
            andromomap.navigateToLocation(place.lat, place.lng);
        };
        info.appendChild(directions);
    }
    item.appendChild(info);
    activeInfoWindow = info;
}

function closeActiveInfoWindow() {
    if (activeInfoWindow) {
        activeInfoWindow.parentNode.removeChild(activeInfoWindow);
        activeInfoWindow = null;
    }
}

function setAwaitingFix(awaiting) {
    awaitingFix = awaiting;
    locationButton.textContent = awaiting ? "Locating... (tap to stop)" : "My location";
}

function hideMyLocation() {
    setAwaitingFix(false);
    locationButton.style.display = "none";
    locationMarker.style.display = "none";
}

function refreshCurrentLocationMarker(changed) {
    if (andromomap.isLocationAvailable() && (changed || locationMarker.style.display == "none")) {
        locationMarker.textContent = "You are here: " + andromomap.getLatitude() + ", " + andromomap.getLongitude();
        locationMarker.style.display = "block";
    }
    setAwaitingFix(false);
}

(function () {
    var list = document.createElement("ul");
    places.forEach(function (place) {
        var item = document.createElement("li");
        var name = document.createElement("button");
        name.textContent = place.name;
        name.onclick = function () {
            showPlace(place, item);
        };
        item.appendChild(name);
        list.appendChild(item);
    });
    locationButton = document.createElement("button");
    locationButton.onclick = function () {
        if (awaitingFix) {
            andromomap.stopLocationRequest();
            setAwaitingFix(false);
        } else {
            setAwaitingFix(true);
            andromomap.refreshCurrentLocation();
        }
    };
    setAwaitingFix(false);
    locationMarker = document.createElement("p");
    locationMarker.style.display = "none";
    document.body.appendChild(list);
    document.body.appendChild(locationButton);
    document.body.appendChild(locationMarker);
})();
