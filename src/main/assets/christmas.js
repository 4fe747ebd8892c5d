// The "Jólin" channel: the Christmas playlist, in random order without repeats.
(function () {
  window.obrevikDefineChannel('Christmas', '__obrevik_christmas', '🎅 Jólin — Obrevik mtv', 'OBREVIK_CHRISTMAS_CATALOG');
})();
