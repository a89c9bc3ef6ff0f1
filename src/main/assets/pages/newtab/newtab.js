// The new-tab page: go to an address or search, keep shortcuts, and open a file.
'use strict';
const refusals = {
  'empty': 'Type an address or a search.',
  'invalid': 'Enter a web address beginning with http or https, or enter a search.',
  'blocked': 'That kind of address cannot be opened from here.',
  'too-long': 'That is too long to open.',
  'needs-user-action': 'Tap to do that.',
  'address-empty': 'Enter an address for the shortcut.',
  'address-too-long': 'That address is too long.',
  'address-invalid': 'That is not a web address.',
  'scheme-not-allowed': 'Shortcuts open web addresses only.',
  'has-credentials': 'A shortcut cannot hold a user name or password.',
  'name-invalid': 'The name holds characters that cannot be shown.',
  'name-too-long': 'That name is too long.',
  'too-many': 'There is no room for more shortcuts.',
  'not-found': 'That shortcut is gone.',
  'failed': 'Shortcuts are not kept in a private tab.',
  'unsupported-type': 'Cabin cannot open this kind of file.',
};
const $ = (id) => document.getElementById(id);
const tell = (status) => { $('notice').textContent = status === 'ok' ? '' : (refusals[status] || `That did not work (${status}).`); };
let editing = null;

async function go(text) {
  tell((await cabin.call('cabinNewTab.go', text)).status);
}

function showShortcuts(answer) {
  tell(answer.status);
  const list = $('shortcuts');
  list.replaceChildren();
  for (const shortcut of answer.shortcuts) {
    const item = document.createElement('li');
    const link = document.createElement('a');
    link.href = '#';
    link.textContent = shortcut.name;
    link.title = shortcut.url;
    link.addEventListener('click', (event) => { event.preventDefault(); go(shortcut.url); });
    item.append(link);
    if (answer.editable) {
      const edit = document.createElement('button');
      edit.textContent = 'Edit';
      edit.className = 'quiet';
      edit.addEventListener('click', () => {
        editing = shortcut.id;
        $('shortcut-name').value = shortcut.name;
        $('shortcut-address').value = shortcut.url;
        $('shortcut-save').textContent = 'Save shortcut';
        $('shortcut-cancel').hidden = false;
      });
      const remove = document.createElement('button');
      remove.textContent = 'Remove';
      remove.className = 'quiet';
      remove.addEventListener('click', async () => showShortcuts(await cabin.call('cabinNewTab.removeShortcut', shortcut.id)));
      item.append(edit, remove);
    }
    list.append(item);
  }
  $('shortcut-form').hidden = !answer.editable;
}

function stopEditing() {
  editing = null;
  $('shortcut-name').value = '';
  $('shortcut-address').value = '';
  $('shortcut-save').textContent = 'Add shortcut';
  $('shortcut-cancel').hidden = true;
}

$('go').addEventListener('submit', (event) => { event.preventDefault(); go($('address').value); });
$('shortcut-form').addEventListener('submit', async (event) => {
  event.preventDefault();
  const name = $('shortcut-name').value;
  const address = $('shortcut-address').value;
  const answer = editing === null ?
    await cabin.call('cabinNewTab.addShortcut', name, address) :
    await cabin.call('cabinNewTab.editShortcut', editing, name, address);
  showShortcuts(answer);
  if (answer.status === 'ok') stopEditing();
});
$('shortcut-cancel').addEventListener('click', stopEditing);
$('open-file').addEventListener('click', async () => {
  const answer = await cabin.call('cabinFile.launch', '');
  $('open-as-text').hidden = !answer.asText;
  if (answer.status !== 'cancelled') tell(answer.status);
});
$('open-as-text').addEventListener('click', async () => {
  $('open-as-text').hidden = true;
  tell((await cabin.call('cabinFile.openOffered')).status);
});
cabin.call('cabinNewTab.shortcuts').then(showShortcuts);
