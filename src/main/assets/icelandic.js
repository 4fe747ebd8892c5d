// The "Íslenskt" channel: the Icelandic playlist, in random order without repeats.
(function () {
  window.obrevikDefineChannel('Iceland', '__obrevik_iceland', 'Íslenskt — Obrevik mtv', 'OBREVIK_ICELAND_CATALOG');
})();
