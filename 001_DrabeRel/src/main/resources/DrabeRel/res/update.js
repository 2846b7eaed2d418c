// Reloads the page when the venue state pushed on karaoke/events changes
(function () {
    if (!window.EventSource) return;
    var last = null;
    new EventSource('karaoke/events').onmessage = function (e) {
        var s = JSON.parse(e.data);
        var now = JSON.stringify([s.rotation, s.playlist, s.nowPlaying && s.nowPlaying.song, s.slotsLeft]);
        if (last !== null && now !== last) location.reload();
        last = now;
    };
})();
