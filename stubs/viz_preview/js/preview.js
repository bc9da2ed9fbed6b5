function preview(id) { return document.getElementById(id); }
