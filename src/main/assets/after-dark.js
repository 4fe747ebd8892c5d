// The "Hafið after Dark" channel: the After Dark playlist, in random order without repeats.
(function () {
  window.obrevikDefineChannel('AfterDark', '__obrevik_after_dark', 'Hafið after Dark', 'OBREVIK_AFTER_DARK_CATALOG');
})();
